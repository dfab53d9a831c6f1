/*
 * Works out which game versions, library directories, asset files and Java runtimes can be
 * deleted, and returns them with per-category keep reasons as an UnusedPlan. plan first builds the
 * set of protected version ids from instances and running games and widens it along inheritsFrom
 * chains. The unused* helpers then compare what is on disk against what those protected versions
 * reference. One map of parsed version JSON per plan call is shared by planJson and planChain, so
 * each version file is read at most once.
 */
package com.allavel.launcher.features.storage

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.game.MavenCoordinate
import com.allavel.launcher.game.java.InstalledRuntime
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.launch.GamesInUse
import com.allavel.launcher.game.model.AssetIndex
import com.allavel.launcher.game.model.VersionJson
import com.allavel.launcher.instances.Instance
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

/**
 * Finds game files that no kept version, instance or running game references.
 *
 * If the metadata of a kept version cannot be read, all libraries and assets are kept. If a
 * referenced asset index is missing or unreadable, the asset objects are kept.
 */
class UnusedGameFiles(
    private val paths: LauncherPaths,
    private val installedRuntimes: () -> List<InstalledRuntime>,
) {

    /**
     * The kept map must be filled before libraries and assets are computed, because a category
     * already in kept is returned as an empty list.
     */
    fun plan(
        instances: List<Instance>,
        inUse: GamesInUse,
        keepRuntimeComponents: Set<String> = emptySet(),
        keepJavaPaths: Collection<String> = emptyList(),
    ): UnusedPlan {
        val kept = linkedMapOf<String, KeepReason>()
        // With NOFOLLOW_LINKS, a symbolic link to a directory is not counted, so such entries are
        // never offered as removable versions.
        val installedIds = listChildren(paths.versions)
            .filter { it.isDirectory(LinkOption.NOFOLLOW_LINKS) }
            .map { it.fileName.toString() }
        val cache = HashMap<String, VersionJson?>()
        val minecraftVersions = HashSet<String>()

        // Each root is expanded to its whole inheritance chain, so an instance on a loader version
        // that inherits from a vanilla version protects both ids.
        val protectedRoots = buildSet {
            instances.forEach { instance ->
                add(instance.minecraftVersion)
                minecraftVersions += instance.minecraftVersion
                instance.installedVersionId?.let { add(it) }
            }
            addAll(inUse.versionIds)
        }.flatMap { planChain(cache, it) }.toSet()

        // Keep every installed chain that passes through an instance's Minecraft version,
        // however many inheritance levels lie between them.
        val protectedIds = protectedRoots.toMutableSet()
        for (id in installedIds) {
            // For example, if installed "a" inherits "b", which inherits "1.20.1", and an instance
            // uses 1.20.1, both "a" and "b" are protected.
            val chain = planChain(cache, id)
            if (chain.any { it in minecraftVersions }) protectedIds += chain
        }

        // Unreadable metadata of a kept version keeps all libraries and assets.
        val unreadableProtected = protectedIds.filter {
            // A protected id with no version directory, such as a Minecraft version that is not
            // installed, does not trigger the fallback.
            paths.versionDir(it).isDirectory() && planJson(cache, it) == null
        }
        if (unreadableProtected.isNotEmpty()) {
            kept["libraries"] = KeepReason.VERSION_JSON_UNREADABLE
            kept["assets"] = KeepReason.VERSION_JSON_UNREADABLE
        }

        val versions = installedIds.filterNot { it in protectedIds }.sorted().map { id ->
            item(paths.versionDir(id), id)
        }

        // Ids whose JSON cannot be read add nothing to the library, asset or runtime checks.
        val keptVersions = protectedIds.filter { planJson(cache, it) != null }
        val protectedJsons = keptVersions.mapNotNull { planJson(cache, it) }
        val libraries = if ("libraries" in kept) emptyList() else unusedLibraries(protectedJsons, keptVersions)
        val protectedAssetIndexes = keptVersions
            .mapNotNull { id -> assetIndexOf(planChain(cache, id).mapNotNull { planJson(cache, it) }) }
            .toSet()
        // unusedAssets may add its own "asset objects" entry to kept.
        val assets = if ("assets" in kept) emptyList() else unusedAssets(protectedAssetIndexes, kept)
        val versionChains = keptVersions.map { id -> planChain(cache, id).mapNotNull { planJson(cache, it) } }
        val runtimes = unusedRuntimes(instances, versionChains, inUse, keepRuntimeComponents, keepJavaPaths)

        return UnusedPlan(versions, libraries, assets, runtimes, kept)
    }

    /** Groups library files by directory, leaving out directories that a kept version references. */
    private fun unusedLibraries(
        versions: List<VersionJson>,
        keepVersions: List<String>,
    ): List<RemovableItem> {
        // Holds directories relative to the libraries root, written with forward slashes, in which
        // at least one referenced file lives.
        val keep = HashSet<String>()
        fun addFile(relative: String?) {
            if (relative == null) return
            // For example, "org\\foo\\a.jar" becomes "org/foo/a.jar" and keeps "org/foo"; a bare
            // file name keeps the root key "".
            val normalized = relative.replace('\\', '/').trim('/')
            if (normalized.isBlank()) return
            // Records the directory that holds the referenced file.
            keep += normalized.substringBeforeLast('/', "")
        }
        versions.forEach { version ->
            version.libraries.forEach { library ->
                MavenCoordinate.parseOrNull(library.name)?.let { addFile(it.path) }
                addFile(library.downloads?.artifact?.path)
                library.downloads?.classifiers?.values?.forEach { addFile(it.path) }
            }
        }
        keepVersions.forEach { id ->
            val classpath = paths.versionDir(id).resolve("allavel-generated-libraries.txt")
            // The generated list holds one relative library path per line and is read only for
            // kept versions that have it.
            if (classpath.isRegularFile()) Files.readAllLines(classpath).forEach { addFile(it.trim()) }
        }

        val root = paths.libraries
        if (!root.isDirectory()) return emptyList()
        val files = linkedMapOf<String, MutableList<Path>>()
        // Files are grouped by their own parent directory only, so keeping "org/foo" does not keep
        // files in "org/foo/bar".
        Files.walk(root).use { stream ->
            stream.filter { it.isRegularFile(LinkOption.NOFOLLOW_LINKS) }.forEach { file ->
                val relativeDir = root.relativize(file.parent).joinToString("/")
                if (relativeDir !in keep) files.getOrPut(relativeDir) { mutableListOf() }.add(file)
            }
        }
        // Items come out sorted by relative directory, with the root labelled "."; files whose
        // size cannot be read count as 0 bytes.
        return files.entries.sortedBy { it.key }.map { (relativeDir, children) ->
            val directory = if (relativeDir.isEmpty()) root else root.resolve(relativeDir)
            RemovableItem(directory, relativeDir.ifEmpty { "." }, children.sumOf(::sizeOf), children.size, children)
        }
    }

    /**
     * Chains run from child to ancestor, so a child's index wins; at each level assetIndex.id is
     * preferred over the assets string.
     */
    private fun assetIndexOf(chain: List<VersionJson>): String? =
        chain.firstNotNullOfOrNull { it.assetIndex?.id ?: it.assets }

    private fun unusedAssets(
        indexIds: Set<String>,
        kept: MutableMap<String, KeepReason>,
    ): List<RemovableItem> {
        val result = mutableListOf<RemovableItem>()
        val indexes = paths.assets.resolve("indexes")
        // Only files ending in ".json" are considered, and one is removable when its name without
        // the suffix is not a kept index id.
        listChildren(indexes)
            .filter { it.fileName.toString().removeSuffix(".json") !in indexIds && it.fileName.toString().endsWith(".json") }
            .sorted()
            .forEach { result += item(it, "indexes/${it.fileName}") }
        // Virtual entries are matched by their bare name against the kept index ids.
        listChildren(paths.assets.resolve("virtual"))
            .filter { it.fileName.toString() !in indexIds }
            .sorted()
            .forEach { result += item(it, "virtual/${it.fileName}") }

        val keptHashes = HashSet<String>()
        for (indexId in indexIds) {
            val indexPath = indexes.resolve("$indexId.json")
            val index = if (indexPath.isRegularFile()) runCatching {
                launcherJson.decodeFromString(AssetIndex.serializer(), Files.readString(indexPath))
            }.getOrNull() else null
            // If any kept index is missing or unparseable, the reason is recorded and no object
            // files are listed, while the index and virtual items found so far are still returned.
            if (index == null) {
                kept["asset objects"] = KeepReason.ASSET_INDEX_MISSING
                return result
            }
            // Hashes are lowercased here and file names are lowercased below, so the match ignores
            // case.
            index.objects.values.mapTo(keptHashes) { it.hash.lowercase() }
        }
        val objects = paths.assets.resolve("objects")
        if (objects.isDirectory()) {
            val unused = mutableListOf<Path>()
            // Depth 2 covers objects/<prefix>/<hash>; all unused objects form one item that
            // carries its file list.
            Files.walk(objects, 2).use { stream ->
                stream.filter {
                    it.isRegularFile(LinkOption.NOFOLLOW_LINKS) && it.fileName.toString().lowercase() !in keptHashes
                }.forEach { unused.add(it) }
            }
            if (unused.isNotEmpty()) result += RemovableItem(objects, "objects", unused.sumOf(::sizeOf), unused.size, unused)
        }
        return result
    }

    private fun unusedRuntimes(
        instances: List<Instance>,
        versionChains: List<List<VersionJson>>,
        inUse: GamesInUse,
        keepComponents: Set<String>,
        keepJavaPaths: Collection<String>,
    ): List<RemovableItem> {
        // Holds runtime component names and directory names; a runtime matching either is kept.
        val needed = HashSet<String>(keepComponents)
        fun addMajor(major: Int, component: String? = null) {
            needed += component ?: JavaRuntimeManager.refForMajor(major).component
            needed += "adoptium-$major"
        }
        versionChains.forEach { chain ->
            val java = chain.firstNotNullOfOrNull { it.javaVersion }
            // A chain without javaVersion falls back to major 8 with "jre-legacy", which adds
            // "jre-legacy" and "adoptium-8".
            addMajor(java?.majorVersion ?: 8, java?.component ?: "jre-legacy")
        }
        // An instance's Java major override adds the component that JavaRuntimeManager.refForMajor
        // gives for that major.
        instances.forEach { instance -> instance.settings.javaMajor?.let(::addMajor) }

        val explicitJavaPaths = instances.mapNotNull { it.settings.javaPath } + keepJavaPaths
        val exactJava = (explicitJavaPaths.mapNotNull {
            // Paths that cannot be parsed are dropped; executables of running games are used as
            // given.
            runCatching { Path.of(it.trim()).toAbsolutePath().normalize() }.getOrNull()
        } + inUse.javaExecutables)
        return installedRuntimes().filter { runtime ->
            val directory = runtime.directory.toAbsolutePath().normalize()
            runtime.marker.component !in needed && directory.fileName.toString() !in needed &&
                exactJava.none { it.startsWith(directory) }
        }.sortedBy { it.directory }.map {
            item(it.directory, "${it.marker.component} (Java ${it.marker.majorVersion})")
        }
    }

    private fun item(path: Path, label: String): RemovableItem {
        // StorageScanner.measure yields the total bytes and file count for the path.
        val (bytes, files) = StorageScanner.measure(path)
        return RemovableItem(path, label, bytes, files)
    }

    private fun listChildren(dir: Path): List<Path> =
        if (!dir.isDirectory()) emptyList() else Files.list(dir).use { it.toList() }

    private fun sizeOf(path: Path): Long = runCatching { Files.size(path) }.getOrDefault(0L)

    private fun planJson(cache: MutableMap<String, VersionJson?>, id: String): VersionJson? {
        // Missing or unparseable files are cached as null too, so a failing id is not read again.
        return cache.getOrPut(id) {
            val file = paths.versionJson(id)
            if (!file.isRegularFile()) null
            else runCatching { launcherJson.decodeFromString(VersionJson.serializer(), Files.readString(file)) }.getOrNull()
        }
    }

    private fun planChain(cache: MutableMap<String, VersionJson?>, id: String): List<String> {
        val result = mutableListOf<String>()
        var current: String? = id
        // The chain starts with id itself and stops at a repeated id or after 16 entries; for
        // example, a→b→a gives [a, b].
        while (current != null && current !in result && result.size < 16) {
            result += current
            current = planJson(cache, current)?.inheritsFrom
        }
        return result
    }
}
