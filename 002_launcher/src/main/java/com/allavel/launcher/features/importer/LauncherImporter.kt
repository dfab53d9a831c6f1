package com.allavel.launcher.features.importer

import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.features.importer.sources.CurseForgeAppSource
import com.allavel.launcher.features.importer.sources.FeatherSource
import com.allavel.launcher.features.importer.sources.GDLauncherSource
import com.allavel.launcher.features.importer.sources.ModrinthAppSource
import com.allavel.launcher.features.importer.sources.OfficialProfilesSource
import com.allavel.launcher.features.importer.sources.SKLauncherSource
import com.allavel.launcher.features.importer.sources.TLauncherSource
import com.allavel.launcher.features.servers.nbt.ServersDat
import com.allavel.launcher.game.official.DetectionEnvironment
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.NewInstance
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.slf4j.LoggerFactory

/** Why a file of a source instance was not copied. */
enum class SkipReason { LINK, UNSAFE_PATH, NOT_A_FILE, ACCOUNT_FILE, WORLD_NOT_SELECTED }

/** One file left out of an import, by its path relative to the source game directory. */
data class SkippedFile(val path: String, val reason: SkipReason)

/** Saved servers merged into an imported instance: how many were added and how many were already there. */
data class ServersMerge(val added: Int, val duplicates: Int)

/** What a source holds besides its instances. */
data class SourceExtras(
    val settings: FoundSettings? = null,
    val accounts: List<FoundAccount> = emptyList(),
    val skins: List<FoundSkin> = emptyList(),
    val notes: List<UiText> = emptyList(),
)

/** One launcher folder that was scanned: its instances and extras. */
data class SourceScan(
    val launcher: ExternalLauncher,
    val root: Path,
    val instances: List<FoundInstance>,
    val extras: SourceExtras = SourceExtras(),
)

/**
 * Finds other launchers' instances and copies them into new instances of [instances].
 * Nothing in the source folders is changed.
 */
class LauncherImporter(
    private val instances: InstanceManager,
    private val sources: List<ExternalSource> = listOf(
        OfficialProfilesSource(), ModrinthAppSource(), CurseForgeAppSource(), GDLauncherSource(),
        FeatherSource(), SKLauncherSource(), TLauncherSource(),
    ),
    private val environment: () -> DetectionEnvironment = { DetectionEnvironment.current(Platform.os) },
) {
    private val log = LoggerFactory.getLogger(LauncherImporter::class.java)

    /** Scans every source's usual folders; a source whose scan fails is skipped. */
    fun detect(): List<SourceScan> {
        val env = environment()
        return sources.flatMap { source ->
            source.defaultRoots(env).distinct().filter { Files.isDirectory(it) }.mapNotNull { root -> scan(source, root) }
        }
    }

    /** Scans a folder the user picked with every source that recognises it. */
    fun scanFolder(folder: Path): List<SourceScan> =
        sources.filter { runCatching { it.recognizes(folder) }.getOrDefault(false) }.mapNotNull { scan(it, folder) }

    private fun scan(source: ExternalSource, root: Path): SourceScan? = runCatching {
        SourceScan(source.launcher, root, source.scan(root), runCatching { source.extras(root) }.getOrDefault(SourceExtras()))
    }.onFailure { log.warn("Scanning {} at {} failed", source.launcher, root, it) }.getOrNull()

    /** Counts what an import of [found] would copy. */
    fun measure(found: FoundInstance, options: ImportOptions = ImportOptions()): ImportMeasure {
        val plan = plan(found, options)
        val worlds = worldDirs(found).map { (name, dir) -> WorldSize(name, treeSize(dir)) }
        return ImportMeasure(plan.copies.size, plan.copies.sumOf { Files.size(it.first) }, worlds, plan.skipped)
    }

    /** A name not in [used] nor among the existing instances: "Name", "Name (2)", … */
    fun uniqueName(name: String, used: Collection<String>): String {
        val taken = (used + instances.instances.map { it.name }).mapTo(HashSet()) { it.lowercase() }
        if (name.lowercase() !in taken) return name
        var n = 2
        while ("$name ($n)".lowercase() in taken) n++
        return "$name ($n)"
    }

    /** Removes partly copied files a stopped import left behind. */
    fun cleanupStaging() {
        val root = instances.gameDir("x").parent ?: return
        if (!Files.isDirectory(root)) return
        Files.walk(root).use { s -> s.filter { it.fileName.toString().endsWith(PART) }.toList() }
            .forEach { runCatching { Files.deleteIfExists(it) } }
    }

    /** Copies [found] into a new instance; [onProgress] reports the files and bytes copied so far. */
    suspend fun import_(found: FoundInstance, options: ImportOptions, onProgress: (ImportProgress) -> Unit = {}): ImportResult {
        found.problem?.let { throw com.allavel.launcher.i18n.UserFacingException(it) }
        val plan = plan(found, options)
        val totalBytes = plan.copies.sumOf { Files.size(it.first) }
        var servers: ServersMerge? = null
        val request = NewInstance(
            name = options.name ?: found.name,
            minecraftVersion = found.minecraftVersion.orEmpty(),
            loader = found.loader ?: com.allavel.launcher.game.loaders.LoaderType.VANILLA,
            loaderVersion = found.loaderVersion,
        )
        val instance = instances.createPrepared(request) { draft, gameDir ->
            var files = 0
            var bytes = 0L
            for ((source, relative) in plan.copies) {
                currentCoroutineContext().ensureActive()
                val target = gameDir.resolve(relative).normalize()
                Files.createDirectories(target.parent)
                val part = target.resolveSibling(target.fileName.toString() + PART)
                Files.copy(source, part, StandardCopyOption.REPLACE_EXISTING)
                Files.move(part, target, StandardCopyOption.REPLACE_EXISTING)
                files++
                bytes += Files.size(target)
                onProgress(ImportProgress(files, plan.copies.size, bytes, totalBytes))
            }
            if (options.extraServers.isNotEmpty()) {
                val dat = gameDir.resolve("servers.dat")
                val existing = if (Files.isRegularFile(dat)) ServersDat.read(dat) else null
                val (merged, added, duplicates) = ServersMerger.merge(existing?.servers.orEmpty(), options.extraServers)
                ServersDat.write(dat, (existing ?: com.allavel.launcher.features.servers.nbt.ServersFile(emptyList())).copy(servers = merged))
                servers = ServersMerge(added, duplicates)
            }
            draft.copy(
                playtimeSeconds = found.playtimeSeconds ?: draft.playtimeSeconds,
                lastPlayedAt = found.lastPlayedAt ?: draft.lastPlayedAt,
                settings = draft.settings.copy(
                    minMemoryMb = found.minMemoryMb ?: draft.settings.minMemoryMb,
                    maxMemoryMb = found.maxMemoryMb ?: draft.settings.maxMemoryMb,
                    jvmArgs = found.jvmArgs ?: draft.settings.jvmArgs,
                ),
            )
        }
        log.info("Imported {} from {} as {}", found.name, found.launcher, instance.id)
        return ImportResult(instance, plan.skipped, servers)
    }

    private class Plan(val copies: List<Pair<Path, String>>, val skipped: List<SkippedFile>)

    /** Every file to copy (source, relative target) and every file left out, with why. */
    private fun plan(found: FoundInstance, options: ImportOptions): Plan {
        val copies = mutableListOf<Pair<Path, String>>()
        val skipped = mutableListOf<SkippedFile>()
        val root = found.gameDir.toAbsolutePath().normalize()
        val skipWorlds = options.skipWorlds.map { "saves/$it" }
        if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            Files.walk(root).use { stream ->
                stream.filter { it != root }.forEach { path ->
                    val relative = root.relativize(path).toString().replace('\\', '/')
                    val top = relative.substringBefore('/')
                    when {
                        found.include != null && top !in found.include -> Unit
                        skipWorlds.any { relative == it || relative.startsWith("$it/") } ->
                            if (!Files.isDirectory(path)) skipped += SkippedFile(relative, SkipReason.WORLD_NOT_SELECTED)
                        FileLinks.isLink(path) -> skipped += SkippedFile(relative, SkipReason.LINK)
                        Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) -> Unit
                        !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) -> skipped += SkippedFile(relative, SkipReason.NOT_A_FILE)
                        top in ACCOUNT_FILES -> skipped += SkippedFile(relative, SkipReason.ACCOUNT_FILE)
                        else -> copies += path to relative
                    }
                }
            }
        }
        for (extra in found.extraFiles) {
            val target = extra.target.replace('\\', '/')
            val safe = !target.startsWith("/") && target.split('/').none { it == ".." || it.isEmpty() }
            when {
                !safe -> skipped += SkippedFile(target, SkipReason.UNSAFE_PATH)
                FileLinks.isLink(extra.source) -> skipped += SkippedFile(target, SkipReason.LINK)
                !Files.isRegularFile(extra.source, LinkOption.NOFOLLOW_LINKS) -> skipped += SkippedFile(target, SkipReason.NOT_A_FILE)
                else -> copies += extra.source to target
            }
        }
        return Plan(copies, skipped)
    }

    private fun worldDirs(found: FoundInstance): List<Pair<String, Path>> {
        val saves = found.gameDir.resolve("saves")
        if (!Files.isDirectory(saves, LinkOption.NOFOLLOW_LINKS)) return emptyList()
        return Files.list(saves).use { s -> s.filter { Files.isDirectory(it, LinkOption.NOFOLLOW_LINKS) }.toList() }
            .map { it.fileName.toString() to it }
    }

    private fun treeSize(dir: Path): Long = Files.walk(dir).use { s ->
        s.filter { Files.isRegularFile(it, LinkOption.NOFOLLOW_LINKS) }.mapToLong { runCatching { Files.size(it) }.getOrDefault(0L) }.sum()
    }

    companion object {
        private const val PART = ".import-part"

        /** Another launcher's account files are never copied. */
        private val ACCOUNT_FILES = setOf("launcher_accounts.json", "launcher_profiles.json", "accounts.json", "launcher_msa_credentials.json")
    }
}
