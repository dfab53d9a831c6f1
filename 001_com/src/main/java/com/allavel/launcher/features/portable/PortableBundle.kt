package com.allavel.launcher.features.portable

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Job
import java.nio.file.Path
import com.allavel.launcher.core.AppInfo
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.net.prettyJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.InstanceFiles
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.sizeOrZero
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.game.MavenCoordinate
import com.allavel.launcher.game.java.InstalledRuntime
import com.allavel.launcher.game.java.JavaRuntimeManager
import com.allavel.launcher.game.model.AssetIndex
import com.allavel.launcher.game.model.VersionJson
import com.allavel.launcher.game.model.VersionManifest
import com.allavel.launcher.i18n.Language
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.NewInstance
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.TreeSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

val AppServices.portableBundle: PortableBundle
    get() = feature(PortableBundle::class) {
        // The Java runtimes go in as a lambda, so the list is read each time the bundle calls it,
        // not fixed when this object is built.
        PortableBundle(
            paths,
            instances,
            { javaRuntimes.installed() },
        )
    }

/**
 * Empacota a instância numa tarefa em segundo plano.
 */
fun AppServices.exportBundle(instance: Instance, destination: Path, withWorlds: Boolean, withJava: Boolean): Job =
    tasks.launch(
        PortableBundle.exportKey(instance.id),
        "portable-bundle",
        UiText.of(BundleStrings.exporting, instance.name),
    ) { progress ->
        val folder = portableBundle.export(instance.id, destination, withWorlds, withJava, progress)
        // The message reports the folder that export returned, not the destination argument.
        TaskDone(UiText.of(BundleStrings.exported, instance.name, folder.toString()))
    }

/**
 * Recria a instância a partir de um bundle e oferece a ação de abri-la.
 */
fun AppServices.importBundle(folder: Path): Job =
    tasks.launch(
        "bundle-import",
        "portable-bundle",
        UiText.of(BundleStrings.importing),
    ) { progress ->
        val instance = portableBundle.import_(folder, progress)
        // The open action uses the id of the instance import_ returned.
        TaskDone(
            UiText.of(BundleStrings.imported, instance.name),
            TaskAction.OpenInstance(instance.id, UiText.of(BundleStrings.open)),
        )
    }

/**
 * Exports an instance as a portable bundle folder and imports such a folder back.
 *
 *  - [BundleManifest]: the `allavel-bundle.json` a bundle folder is identified by;
 *  - [BundlePlan]: what an export would write and how big it is;
 *  - [PortableBundle]: the engine (plan, export, read, import).
 */
class PortableBundle(
    private val paths: LauncherPaths,
    private val instances: InstanceManager,
    private val installedRuntimes: () -> List<InstalledRuntime>,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val log = LoggerFactory.getLogger(PortableBundle::class.java)

    companion object {
        /** The bundle's format revision; readers refuse newer ones. */
        const val FORMAT = 1

        /** The identity file a bundle folder is recognized by */
        const val MANIFEST = "allavel-bundle.json"
        private const val README = "README.txt"
        private const val ICON = "icon.png"
        private const val INSTANCE_DIR = "instance"
        private const val GAME_DIR = "game"

        /** Task group shared by bundle jobs */
        const val TASK_GROUP = "portable-bundle"
        private const val BUNDLE_JAVA = ".allavel/bundle-java"
        private val HASH = Regex("^[0-9a-f]{40}$")

        /** Task key of the import job; the instance id isn't known up front */
        const val IMPORT_KEY = "bundle-import"

        fun exportKey(instanceId: String) = "bundle-export:$instanceId"

        /**
         * A folder-safe version of [name]: letters, digits and ` -_.` stay, anything else
         * becomes `_`; dots and spaces are trimmed and the result is cut to 60 characters.
         */
        fun safeFolderName(name: String): String {
            val mapped = name.map { ch ->
                if (ch.isLetterOrDigit() || ch in " -_.") ch else '_'
            }.joinToString("")
            return mapped.trim('.', ' ').take(60).ifEmpty { "Instance" }
        }
    }

    /**
     * Everything an export would write, and its size. Only reads; nothing is written.
     */
    fun plan(instanceId: String, withWorlds: Boolean, withJava: Boolean): BundlePlan {
        val instance = instances.require(instanceId)
        val gameDir = instances.gameDir(instanceId)
        val instanceFiles = FileTrees.listFiles(gameDir, true)
            .filter { rel -> keepInInstance(rel, withWorlds) }
        val (gameFiles, javaFiles) = gameFiles(instance, withJava)

        val gameBytes = gameFiles.sumOf { sizeOrZero(paths.root.resolve(it)) }
        val instanceBytes = instanceFiles.sumOf { sizeOrZero(gameDir.resolve(it)) }
        val javaBytes = javaFiles.sumOf { sizeOrZero(paths.root.resolve(it)) }
        val notInstalled = instance.installedVersionId == null ||
            !Files.isRegularFile(paths.versionJson(instance.installedVersionId))

        return BundlePlan(
            instanceFiles = instanceFiles,
            instanceBytes = instanceBytes,
            gameFiles = gameFiles,
            gameBytes = gameBytes,
            javaBytes = javaBytes,
            notInstalled = notInstalled,
        )
    }

    /**
     * What an export keeps from the game directory: content always, worlds only on
     * request, and from `.allavel/` only the json files directly inside it.
     */
    internal fun keepInInstance(rel: String, withWorlds: Boolean): Boolean {
        if (rel.startsWith(".allavel/")) return rel.count { it == '/' } == 1 && rel.endsWith(".json")
        return when (InstanceFiles.classify(rel)) {
            InstanceFiles.Kind.CONTENT -> true
            InstanceFiles.Kind.WORLD -> withWorlds
            else -> false
        }
    }

    /**
     * Files under the data root that the instance reads at runtime: the resolved version
     * chain's folders, its libraries (including the generated-libraries lists), the asset
     * index with its objects and `virtual/<id>` tree and, when [withJava] is set, the
     * matching Java runtimes. Returns all of them and, separately, the Java files.
     */
    internal fun gameFiles(instance: Instance, withJava: Boolean): Pair<List<String>, List<String>> {
        val jsons = HashMap<String, VersionJson?>()
        fun json(id: String): VersionJson? = jsons.getOrPut(id) {
            val file = paths.versionJson(id)
            if (!Files.isRegularFile(file)) {
                null
            } else {
                runCatching { launcherJson.decodeFromString<VersionJson>(Files.readString(file)) }.getOrNull()
            }
        }

        // The version ids reached from [id] through inheritsFrom, at most 16
        fun chain(id: String): List<String> {
            val result = ArrayList<String>()
            var current: String? = id
            while (current != null && current !in result && result.size < 16) {
                result += current
                current = json(current)?.inheritsFrom
            }
            return result
        }

        fun addTree(out: TreeSet<String>, dir: Path) {
            if (!Files.isDirectory(dir) || FileLinks.isLink(dir)) return
            FileTrees.listFiles(dir).forEach { out += rel(dir.resolve(it)) }
        }

        fun addFile(out: TreeSet<String>, file: Path) {
            if (Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) out += rel(file)
        }

        val versionIds = LinkedHashSet<String>()
        listOfNotNull(instance.installedVersionId, instance.minecraftVersion)
            .forEach { versionIds += chain(it) }
        if (instance.allavelClient && Files.isDirectory(paths.versions)) {
            Files.list(paths.versions).use { stream -> stream.toList() }
                .map { it.fileName.toString() }
                .filter { id -> instance.minecraftVersion in chain(id) }
                .forEach { versionIds += chain(it) }
        }
        val game = sortedSetOf<String>()
        for (id in versionIds) addTree(game, paths.versionDir(id))
        val versions = versionIds.mapNotNull { json(it) }

        for (version in versions) {
            for (lib in version.libraries) {
                val artifact = lib.downloads?.artifact
                MavenCoordinate.parseOrNull(lib.name)?.path?.let { addFile(game, paths.libraries.resolve(it)) }
                artifact?.path?.let { addFile(game, paths.libraries.resolve(it)) }
                lib.downloads?.classifiers?.values?.forEach { native ->
                    native.path?.let { addFile(game, paths.libraries.resolve(it)) }
                }
            }
        }
        for (id in versionIds) {
            val manifest = paths.versionDir(id).resolve("allavel-generated-libraries.txt")
            if (!Files.isRegularFile(manifest)) continue
            Files.readAllLines(manifest)
                .map { it.trim() }
                .filter { it.isNotEmpty() && SafePaths.isSafeRelativePath(it) }
                .forEach { addFile(game, paths.libraries.resolve(it)) }
        }
        val assetsId = versions.firstNotNullOfOrNull { it.assetIndex?.id ?: it.assets }
        if (assetsId != null) {
            val index = paths.assets.resolve("indexes").resolve("$assetsId.json")
            addFile(game, index)
            runCatching {
                launcherJson.decodeFromString<AssetIndex>(Files.readString(index))
            }.getOrNull()?.objects?.values?.forEach { object_ ->
                val hash = object_.hash.lowercase()
                if (hash.length > 2) addFile(game, paths.assets.resolve("objects").resolve(hash.take(2)).resolve(hash))
            }
            addTree(game, paths.assets.resolve("virtual").resolve(assetsId))
        }

        val java = sortedSetOf<String>()
        if (withJava) {
            val components = HashSet<String>()
            val required = versions.firstNotNullOfOrNull { it.javaVersion }
            val major = instance.settings.javaMajor
                ?: required?.majorVersion
                ?: 8
            components += if (instance.settings.javaMajor != null) {
                JavaRuntimeManager.refForMajor(major).component ?: required?.component ?: "jre-legacy"
            } else {
                required?.component ?: "jre-legacy"
            }
            components += "adoptium-$major"
            val portableJava = installedRuntimes()
                .filter {
                    it.marker.component in components || it.directory.fileName.toString() in components
                }
            portableJava.forEach { runtime ->
                FileTrees.listFiles(runtime.directory).forEach { file ->
                    java += rel(runtime.directory.resolve(file))
                }
            }
            game += java
        }
        return game.toList() to java.toList()
    }

    /** [file] relative to the data root, with forward slashes */
    private fun rel(file: Path): String =
        paths.root.toAbsolutePath().normalize()
            .relativize(file.toAbsolutePath().normalize())
            .joinToString("/")

    /**
     * Write the bundle into a new folder under [destination]: the instance files, the game
     * files, the custom icon, the manifest and a readme. Returns the folder. A failed or
     * cancelled export removes the partial folder.
     */
    suspend fun export(
        instanceId: String,
        destination: Path,
        withWorlds: Boolean,
        withJava: Boolean,
        progress: TaskProgress = TaskProgress { _, _ -> },
    ): Path = withContext(Dispatchers.IO) {
        val instance = instances.require(instanceId)
        val plan = plan(instanceId, withWorlds, withJava)
        if (plan.notInstalled) {
            throw UserFacingException(UiText.of(BundleStrings.playOnceFirst))
        }

        // The first bundle folder name that isn't taken yet
        val folder = run {
            val base = safeFolderName(instance.name)
            var candidate = destination.resolve("$base - Allavel bundle")
            var n = 2
            while (Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) {
                candidate = destination.resolve("$base - Allavel bundle ($n)")
                n++
            }
            candidate
        }
        val total = plan.bytes.coerceAtLeast(1)
        var copied = 0L
        try {
            val gameDir = instances.gameDir(instanceId)
            for (rel in plan.instanceFiles) {
                currentCoroutineContext().ensureActive()
                copied += copyInto(gameDir, rel, folder.resolve(INSTANCE_DIR))
                progress.report(
                    copied.toFloat() / total,
                    UiText.Raw("${BackgroundTasks.formatBytes(copied)} / ${BackgroundTasks.formatBytes(total)}"),
                )
            }
            for (rel in plan.gameFiles) {
                currentCoroutineContext().ensureActive()
                copied += copyInto(paths.root, rel, folder.resolve(GAME_DIR))
                progress.report(
                    copied.toFloat() / total,
                    UiText.Raw("${BackgroundTasks.formatBytes(copied)} / ${BackgroundTasks.formatBytes(total)}"),
                )
            }
            if (instance.icon == "custom" &&
                Files.isRegularFile(instances.customIconPath(instanceId))
            ) {
                Files.copy(instances.customIconPath(instanceId), folder.resolve(ICON))
            }

            val manifest = BundleManifest(
                createdAt = clock(),
                launcherVersion = AppInfo.version,
                instance = instance.copy(
                    settings = instance.settings.copy(
                        javaPath = null,
                    ),
                    launchAccountId = null,
                    lastPlayedAt = null,
                    playtimeSeconds = 0L,
                ),
                withWorlds = withWorlds,
                withJava = withJava,
                files = plan.files,
                bytes = plan.bytes,
                os = Platform.current.os.name,
            )
            Files.writeString(
                folder.resolve(MANIFEST),
                prettyJson.encodeToString(BundleManifest.serializer(), manifest),
            )
            Files.writeString(
                folder.resolve(README),
                BundleStrings.readme.resolve(
                    Language.EN,
                    instance.name,
                    "https://launcher.example",
                ),
            )
            log.info(
                "Exported bundle of {} to {}: {} files, {} bytes",
                instanceId, folder, plan.files, plan.bytes,
            )
            folder
        } catch (t: Throwable) {
            withContext(NonCancellable) { folder.toFile().deleteRecursively() }
            throw t
        }
    }

    /**
     * Copy one file from [base] into [targetRoot] under the same relative path and return
     * the size that landed on disk. Refuses paths that would leave [targetRoot].
     */
    private fun copyInto(base: Path, rel: String, targetRoot: Path): Long {
        val target = targetRoot.resolve(rel).normalize()
        require(target.startsWith(targetRoot.normalize())) { "Refusing to write outside the bundle: $rel" }
        Files.createDirectories(target.parent)
        val source = base.resolve(rel)
        Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES)
        return sizeOrZero(target)
    }

    /**
     * Parse and sanity-check a bundle folder's manifest without copying anything.
     */
    fun read(folder: Path): BundleManifest {
        val manifestFile = folder.resolve(MANIFEST)
        if (!Files.isRegularFile(manifestFile, LinkOption.NOFOLLOW_LINKS)) {
            throw UserFacingException(UiText.of(BundleStrings.notABundle))
        }
        val manifest = try {
            launcherJson.decodeFromString(BundleManifest.serializer(), Files.readString(manifestFile))
        } catch (t: Throwable) {
            throw UserFacingException(UiText.of(BundleStrings.notABundle), t)
        }
        if (manifest.format > FORMAT) {
            throw UserFacingException(UiText.of(BundleStrings.newerFormat))
        }
        return manifest
    }

    /**
     * Import a bundle folder as a new instance. Game files are taken from the bundle only
     * where their SHA-1 matches what the version jsons and asset index expect.
     */
    suspend fun import_(folder: Path, progress: TaskProgress = TaskProgress { _, _ -> }): Instance = withContext(Dispatchers.IO) {
        val manifest = read(folder)
        val saved = manifest.instance

        val instanceSource = folder.resolve(INSTANCE_DIR)
        val instanceFiles = if (Files.isDirectory(instanceSource, LinkOption.NOFOLLOW_LINKS)) {
            FileTrees.listFiles(instanceSource)
        } else {
            emptyList()
        }

        progress.report(null, UiText.of(BundleStrings.copyingGame))
        // Game files land in the shared data tree; files already present there are left alone
        val copiedGame = importGameFiles(folder.resolve(GAME_DIR), saved)
        val bundledRuntimes = folder.resolve(GAME_DIR).resolve("runtimes")
        val sameOs = manifest.os == null || manifest.os == Platform.current.os.name
        val bundledIcon = folder.resolve(ICON).takeIf {
            saved.icon == "custom" &&
                Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)
        }

        val total = instanceFiles.size.coerceAtLeast(1)
        var done = 0

        val created = instances.createPrepared(
            NewInstance(
                name = saved.name,
                minecraftVersion = saved.minecraftVersion,
                loader = saved.loader,
                loaderVersion = saved.loaderVersion,
                icon = if (saved.icon == "custom") {
                    "cube"
                } else {
                    saved.icon
                },
                allavelClient = saved.allavelClient,
            ),
        ) { draft, target ->
            for (rel in instanceFiles) {
                currentCoroutineContext().ensureActive()
                val source = instanceSource.resolve(rel)
                val dest = target.resolve(rel)
                Files.createDirectories(dest.parent)
                Files.copy(source, dest, StandardCopyOption.COPY_ATTRIBUTES)
                done++
                progress.report(
                    done.toFloat() / total,
                    UiText.Raw("$done / $total"),
                )
            }
            // A bundled runtime is only usable on the operating system it was exported from
            if (manifest.withJava && sameOs) {
                importJava(bundledRuntimes, target.resolve(BUNDLE_JAVA))
            }
            draft
        }
        // A failure to set the icon keeps the default one instead of failing the import
        val result = bundledIcon?.let {
            runCatching { instances.setCustomIcon(created.id, it) }.getOrNull() ?: created
        } ?: created
        log.info(
            "Imported bundle {} as {} ({} game files copied, {} left out, {} instance files)",
            folder, result.id, copiedGame.copied, copiedGame.skipped, instanceFiles.size,
        )
        result
    }

    /**
     * Outcome of [importGameFiles]: files taken from the bundle, bundled files left out, and
     * whether every version of the inheritsFrom chain had a usable json.
     */
    data class GameImport(
        val copied: Int,
        val skipped: Int,
        val versionsTrusted: Boolean,
    )

    /**
     * Copy the bundle's game files from [source] into the data tree. Only files missing
     * locally are copied, and only when their SHA-1 matches the hash the version jsons or
     * the asset index give for them; other bundled files are counted as skipped.
     */
    internal fun importGameFiles(source: Path, saved: Instance): GameImport {
        var copied = 0
        var skipped = 0
        fun read(file: Path): VersionJson? =
            runCatching { launcherJson.decodeFromString<VersionJson>(Files.readString(file)) }.getOrNull()

        fun bundled(rel: String): Path? = source.resolve(rel).takeIf {
            SafePaths.isSafeRelativePath(rel) && Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS)
        }

        fun copyVerified(rel: String, sha1: String?) {
            val target = paths.root.resolve(rel)
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) return
            val file = bundled(rel)

            if (file != null && !sha1.isNullOrBlank() && Hashing.hashFile(file, "SHA-1").equals(sha1, true)) {
                Files.createDirectories(target.parent)
                val temporary = target.resolveSibling("${target.fileName}.allavel-import")
                Files.copy(file, temporary, StandardCopyOption.REPLACE_EXISTING)
                if (!Hashing.hashFile(temporary, "SHA-1").equals(sha1, true)) {
                    Files.deleteIfExists(temporary)
                    skipped++
                    return
                }
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE)
                copied++
            } else if (file != null) {
                skipped++
            }
        }

        val mojang = runCatching {
            launcherJson.decodeFromString<VersionManifest>(
                Files.readString(paths.cache.resolve("version_manifest_v2.json")),
            )
        }.getOrNull()?.versions?.associateBy { it.id } ?: emptyMap()

        val trusted = ArrayList<VersionJson>()
        var allTrusted = true
        var current: String? = saved.installedVersionId ?: saved.minecraftVersion
        val seen = HashSet<String>()
        while (current != null && seen.add(current) && seen.size <= 16) {
            val id = current
            val relJson = "versions/$id/$id.json"
            if (!SafePaths.isSafeFileName(id)) {
                allTrusted = false
                break
            }
            val local = paths.versionJson(id).takeIf { Files.isRegularFile(it) }?.let { read(it) }
            val json = local ?: run {
                // Not installed here: the bundled json is taken only if it matches the sha1 in Mojang's manifest
                copyVerified(relJson, mojang[id]?.sha1)
                paths.versionJson(id).takeIf { Files.isRegularFile(it) }?.let { read(it) }
            }
            if (json == null) {
                // Keep walking the chain through the bundled json, without trusting it
                allTrusted = false
                current = bundled(relJson)?.let { read(it) }?.inheritsFrom
                continue
            }
            trusted += json
            current = json.inheritsFrom
        }
        for (version in trusted) {
            version.downloads?.get("client")?.sha1?.let { copyVerified("versions/${version.id}/${version.id}.jar", it) }
            for (library in version.libraries) {
                val artifact = library.downloads?.artifact
                artifact?.path?.let { copyVerified("libraries/$it", artifact.sha1) }
                library.downloads?.classifiers?.values?.forEach { native ->
                    native.path?.let { copyVerified("libraries/$it", native.sha1) }
                }
                if (artifact == null) {
                    MavenCoordinate.parseOrNull(library.name)?.path?.let {
                        copyVerified("libraries/$it", library.sha1)
                    }
                }
            }
        }

        val assetRef = trusted.firstNotNullOfOrNull { it.assetIndex }
        if (assetRef != null) {
            val indexRel = "assets/indexes/${assetRef.id}.json"
            if (SafePaths.isSafeFileName(assetRef.id)) {
                copyVerified(indexRel, assetRef.sha1)
            }
            val index = paths.root.resolve(indexRel)
            val assets = if (Files.isRegularFile(index)) {
                runCatching {
                    launcherJson.decodeFromString<AssetIndex>(Files.readString(index))
                }.getOrNull()
            } else {
                null
            }
            assets?.objects?.values?.forEach { object_ ->
                val hash = object_.hash.lowercase()
                if (HASH.matches(hash)) {
                    copyVerified("assets/objects/${hash.take(2)}/$hash", hash)
                }
            }
        }
        return GameImport(copied, skipped, allTrusted)
    }

    /**
     * Copy the first runtime directory under [runtimes] into [target] and return the java
     * executable inside it (the shortest matching path), or null when there is none.
     */
    private fun importJava(runtimes: Path, target: Path): Path? {
        // The first real directory; links are skipped
        val candidate = if (Files.isDirectory(runtimes, LinkOption.NOFOLLOW_LINKS)) {
            Files.list(runtimes).use { stream -> stream.toList() }
                .firstOrNull { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) && !FileLinks.isLink(it) }
        } else {
            null
        }
        val runtime = candidate ?: return null
        val files = FileTrees.listFiles(runtime).filter { rel ->
            SafePaths.isSafeRelativePath(rel)
        }
        for (rel in files) {
            val dest = target.resolve(rel)
            Files.createDirectories(dest.parent)
            Files.copy(runtime.resolve(rel), dest, StandardCopyOption.REPLACE_EXISTING)
            if ("bin/" in rel) dest.toFile().setExecutable(true)
        }
        val names = if (Platform.current.os == OsFamily.WINDOWS) {
            listOf("javaw.exe", "java.exe")
        } else {
            listOf("java")
        }
        return names.firstNotNullOfOrNull { name ->
            files.filter { it.endsWith("bin/$name") }.minByOrNull { it.length }
        }?.let { target.resolve(it) }
    }

}
