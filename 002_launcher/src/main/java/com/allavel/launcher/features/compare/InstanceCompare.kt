package com.allavel.launcher.features.compare

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.core.net.Hashing
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.SafePaths
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import org.slf4j.LoggerFactory

/**
 * The compare feature, built from the app's shared services.
 */
val AppServices.instanceCompare: InstanceCompare
    get() = feature(InstanceCompare::class) {
        // The lambdas read content and the running set each time they are called.
        InstanceCompare(
            instances,
            { content },
            trash,
            { it in launcher.running.value },
        )
    }

/**
 * Side-by-side comparison of two instances.
 *
 * Compares launch settings, content and config files. Config files are compared as
 * whole files (same / different / only-a / only-b).
 *
 * Content and config copies are refused while the target instance is running.
 */
class InstanceCompare(
    private val instances: InstanceManager,
    private val content: () -> InstanceContent,
    private val trash: Trash,
    private val isRunning: (String) -> Boolean = { false },
) {
    fun compare(aId: String, bId: String): Comparison {
        val a = instances.require(aId)
        val b = instances.require(bId)
        val (configs, truncated) = compareConfigs(
            instances.gameDir(aId).resolve(CONFIG),
            instances.gameDir(bId).resolve(CONFIG),
        )
        return Comparison(
            a = a,
            b = b,
            settings = settings(a, b),
            content = compareContent(content().scan(aId).files, content().scan(bId).files),
            configs = configs,
            configsTruncated = truncated,
        )
    }

    /** Setting rows for both instances. */
    internal fun settings(a: Instance, b: Instance): List<SettingRow> = listOf(
        SettingRow(SettingKey.VERSION, version(a), version(b)),
        SettingRow(SettingKey.CLIENT, a.allavelClient.toString(), b.allavelClient.toString()),
        SettingRow(SettingKey.MEMORY, memory(a), memory(b)),
        SettingRow(SettingKey.JVM_ARGS, a.settings.jvmArgs.trim(), b.settings.jvmArgs.trim()),
        SettingRow(SettingKey.JAVA, java(a), java(b)),
        SettingRow(SettingKey.WINDOW, window(a), window(b)),
    )

    private fun version(i: Instance): String =
        listOfNotNull(i.minecraftVersion, i.loader.displayName, i.loaderVersion).joinToString(" ")

    // The minimum defaults to the maximum. Max 4096 with no min gives "4096-4096 MB". With no max
    // the result is "", even if a min is set.
    private fun memory(i: Instance): String = i.settings.maxMemoryMb?.let { max ->
        val min = i.settings.minMemoryMb ?: max
        "$min-$max MB"
    } ?: ""

    // An explicit Java path takes precedence over a major version.
    private fun java(i: Instance): String =
        i.settings.javaPath ?: i.settings.javaMajor?.let { "Java $it" } ?: ""

    // Fullscreen hides any stored resolution.
    private fun window(i: Instance): String = when {
        i.settings.fullscreen -> "fullscreen"
        i.settings.resolution != null -> "${i.settings.resolution!!.width}x${i.settings.resolution!!.height}"
        else -> ""
    }

    // ---- content ----------------------------------------------------------

    /** One row per content kind + identity, sorted by kind then name. */
    internal fun compareContent(aFiles: List<ContentFile>, bFiles: List<ContentFile>): List<ContentRow> {
        // An unreadable jar caches null, so it falls back to its file name and is not read again.
        val metaIds = HashMap<Path, String?>() // path → mod id (cached, read at most once)

        /** Mod id from the jar's metadata; only for mods that are not links. */
        fun modId(f: ContentFile): String? =
            if (f.kind != ContentKind.MODS || f.link) {
                null
            } else {
                metaIds.getOrPut(f.path) {
                    runCatching {
                        ModMetadataReader.read(f.path)
                            .mods.firstOrNull()?.id
                    }.getOrNull()
                }
            }

        // Identity that survives renames: a Modrinth match wins, then a CurseForge project, then
        // the mod id, then the lowercased base name. For example, an unmatched mod with no
        // readable metadata becomes "MODS:file:" plus its lowercased base name.
        fun key(f: ContentFile): String {
            val ref = f.match ?: f.curseforge
            val provider = when {
                // When neither reference is set, the provider is computed but unused.
                f.match != null -> "mr"
                else -> "cf"
            }
            val stable = ref?.let { "$provider:${it.projectId}" }
                ?: modId(f)?.let { "id:$it" }
                ?: "file:${f.baseName.lowercase()}"
            return "${f.kind.name}:$stable"
        }
        // Files in one instance that share a key collapse to the first one.
        val byA = aFiles.groupBy(::key).mapValues { it.value.first() }
        val byB = bFiles.groupBy(::key).mapValues { it.value.first() }
        val rows = (byA.keys + byB.keys).map { k ->
            val ca = byA[k]
            val cb = byB[k]
            // Every key comes from byA or byB, so at least one side is non-null.
            val sample = ca ?: cb!!
            ContentRow(
                kind = sample.kind,
                title = sample.displayName,
                a = ca,
                b = cb,
                aVersion = versionOf(ca),
                bVersion = versionOf(cb),
            )
        }
        return rows.sortedWith(compareBy({ it.kind.ordinal }, { it.title.lowercase() }))
    }

    private fun versionOf(f: ContentFile?): String? {
        if (f == null) return null
        val ref = f.match ?: f.curseforge
        return ref?.versionNumber?.takeIf { it.isNotBlank() } ?: f.baseName
    }

    // ---- config -----------------------------------------------------------

    /** Compares the files under `config/`. Caps at [MAX_CONFIG_FILES] and says so. */
    internal fun compareConfigs(a: Path, b: Path): Pair<List<ConfigRow>, Boolean> {
        // A linked config folder counts as empty, so all its counterpart's files show as only on
        // one side.
        fun files(dir: Path): List<String> =
            if (FileLinks.isLink(dir)) emptyList()
            else FileTrees.listFiles(dir) // path relative to config/
        // The sorted set merges both sides and removes duplicates, so truncation keeps the
        // alphabetically first paths.
        val all = sortedSetOf<String>().apply { addAll(files(a)); addAll(files(b)) }
        val truncated = all.size > MAX_CONFIG_FILES
        val rows = all.take(MAX_CONFIG_FILES).map { rel ->
            val pa = a.resolve(rel)
            val pb = b.resolve(rel)
            val inA = Files.isRegularFile(pa, LinkOption.NOFOLLOW_LINKS)
            val inB = Files.isRegularFile(pb, LinkOption.NOFOLLOW_LINKS)
            val state = when {
                !inA -> DiffState.ONLY_B
                !inB -> DiffState.ONLY_A
                // Different sizes settle it without hashing either file.
                Files.size(pa) != Files.size(pb) -> DiffState.DIFFERENT
                Hashing.hashFile(pa, "SHA-1") == Hashing.hashFile(pb, "SHA-1") -> DiffState.SAME
                else -> DiffState.DIFFERENT
            }
            ConfigRow(rel, state)
        }
        return rows to truncated
    }

    // ---- copying ----------------------------------------------------------

    /** Copies one setting from [fromId] to [toId]. Values are copied as-is and unvalidated. */
    fun copySetting(key: SettingKey, fromId: String, toId: String) {
        // Non-copyable keys fail here before anything is looked up.
        require(key.copyable) { "$key is not copied" }
        val from = instances.require(fromId)
        when (key) {
            // VERSION deliberately changes nothing.
            SettingKey.VERSION -> { }
            SettingKey.CLIENT -> instances.setAllavelClient(toId, from.allavelClient)
            SettingKey.MEMORY -> instances.updateSettings(toId) { s ->
                s.copy(minMemoryMb = from.settings.minMemoryMb, maxMemoryMb = from.settings.maxMemoryMb)
            }
            SettingKey.JVM_ARGS -> instances.updateSettings(toId) { s ->
                s.copy(jvmArgs = from.settings.jvmArgs)
            }
            SettingKey.JAVA -> instances.updateSettings(toId) { s ->
                s.copy(javaPath = from.settings.javaPath, javaMajor = from.settings.javaMajor)
            }
            SettingKey.WINDOW -> instances.updateSettings(toId) { s ->
                s.copy(resolution = from.settings.resolution, fullscreen = from.settings.fullscreen)
            }
        }
    }

    /**
     * Copies one content file from [fromId] to [toId]. The file it replaces, and any file
     * already at the target name, are moved to the trash first.
     *
     * @throws UserFacingException if [toId] is running, there is nothing to copy, or the
     *   source is a link or not a regular file.
     */
    fun copyContent(
        row: ContentRow,
        fromA: Boolean,
        fromId: String,
        toId: String,
    ): Path {
        // Checked before anything is read or written.
        requireStopped(toId)
        val file = (if (fromA) row.a else row.b)
            ?: throw UserFacingException(UiText.of(CompareStrings.nothingToCopy))
        val toReplace = if (fromA) row.b else row.a
        // The lambda throws, so callers get a UserFacingException instead of require's
        // IllegalArgumentException.
        require(!file.link && Files.isRegularFile(file.path, LinkOption.NOFOLLOW_LINKS)) {
            throw UserFacingException(UiText.of(CompareStrings.folderPack))
        }
        val targetDir = content().folder(toId, file.kind)
        val target = targetDir.resolve(file.fileName)
        require(SafePaths.isSafeFileName(file.fileName)) { "Bad file name: ${file.fileName}" }
        Files.createDirectories(targetDir)
        // The nanoTime suffix keeps concurrent copies into one folder from sharing a staging file.
        val staging = targetDir.resolve(".allavel-copy-${System.nanoTime()}.part")
        try {
            Files.copy(file.path, staging, StandardCopyOption.COPY_ATTRIBUTES)

            // The replaced file is trashed first. If it had the target name, the next check finds
            // nothing left to trash.
            toReplace
                ?.takeIf { Files.exists(it.path, LinkOption.NOFOLLOW_LINKS) }
                ?.let { trash.move(it.path, "content", toId) }

            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                trash.move(target, "content", toId)
            }
            // Staging sits in the target folder, so this move stays on one file system and the
            // target never holds a half-written file.
            Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
        } finally {
            // After a successful move this is a no-op; after any failure it removes the partial
            // copy.
            Files.deleteIfExists(staging)
        }
        // Rescans only the copied kind so the target's content list reflects the new file.
        content().scan(toId, kinds = listOf(file.kind))
        log.info("Copied {} from {} to {}", file.fileName, fromId, toId)
        return target
    }

    /**
     * Copies one config file from [fromId] to [toId]. A file already at the target path
     * is moved to the trash first.
     *
     * @throws UserFacingException if [toId] is running, the target config folder is a
     *   link, or there is no source file.
     */
    fun copyConfig(path: String, fromId: String, toId: String) {
        requireStopped(toId)
        // A bad path is a caller error (IllegalArgumentException), checked before any path is
        // resolved.
        if (!SafePaths.isSafeRelativePath(path)) throw IllegalArgumentException("Bad config path: $path")
        val src = instances.gameDir(fromId).resolve(CONFIG).resolve(path)
        val targetRoot = instances.gameDir(toId).resolve(CONFIG)
        // Refuse a linked config folder before anything is trashed.
        if (FileLinks.isLink(targetRoot))
            throw UserFacingException(UiText.of(CompareStrings.linkedConfig))
        val dest = targetRoot.resolve(path)
        require(Files.isRegularFile(src, LinkOption.NOFOLLOW_LINKS)) {
            throw UserFacingException(UiText.of(CompareStrings.nothingToCopy))
        }
        // Creates nested folders for paths such as "sub/file.toml".
        Files.createDirectories(dest.parent)

        // Files.copy without REPLACE_EXISTING fails on an existing file, so the old one has to be
        // moved away first.
        if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS))
            trash.move(dest, "config", "$toId-${dest.fileName}")

        // Unlike copyContent, this writes straight to the destination with no staging file.
        Files.copy(src, dest, StandardCopyOption.COPY_ATTRIBUTES)
    }

    /** Throws if the copy target [instanceId] is running. */
    private fun requireStopped(instanceId: String) {
        if (isRunning(instanceId))
            throw UserFacingException(UiText.of(CompareStrings.closeGameFirst))
    }

    private val log = LoggerFactory.getLogger(InstanceCompare::class.java)

    companion object {
        const val MAX_CONFIG_FILES = 5000
        private const val CONFIG = "config"
    }
}
