package com.allavel.launcher.features.repair

import com.allavel.launcher.core.net.launcherJson
import com.allavel.launcher.core.platform.LauncherPaths
import com.allavel.launcher.core.storage.FileLinks
import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.core.storage.Trash
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceIds
import com.allavel.launcher.instances.InstanceManager
import com.allavel.launcher.instances.InstancesFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.zip.ZipFile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.slf4j.LoggerFactory

/**
 * Detects and repairs damaged instances, and offers to bring back instances that dropped out of an
 * unreadable instance list.
 *
 *  - **Missing game folder.** Repaired by creating the folder and clearing the installed version.
 *  - **Damaged mod.** A `.jar` / `.jar.disabled` that is empty or cannot be opened as a ZIP.
 *  - **Empty options.** An `options.txt` that holds only NUL or whitespace bytes.
 *  - **Damaged config.** A blank JSON config, or a text-format config filled with NUL bytes.
 *  - **Damaged version.** The installed version JSON does not parse. Moved to the trash and the
 *    installed version is cleared.
 *  - **Damaged pack manifest.** `.allavel/modpack.json` does not parse.
 *
 * Damaged files are moved to the launcher's trash rather than deleted.
 */
class InstanceRepair(
    private val instances: InstanceManager,
    private val paths: LauncherPaths,
    private val trash: Trash,
    private val isRunning: (String) -> Boolean = { false },
) {
    private val log = LoggerFactory.getLogger(InstanceRepair::class.java)

    private val recoveryFile: Path = paths.instancesFile.resolveSibling("instances.json.recovery")
    private val _recovery = MutableStateFlow<ListRecovery?>(null)

    /** The pending instance-list recovery, or null - observable so a screen can react. */
    val recovery: StateFlow<ListRecovery?> = _recovery.asStateFlow()

    /**
     * Keeps a copy of the last good instance list when [InstanceManager] could not read it. One-shot:
     * an existing recovery copy is never overwritten.
     */
    fun preserve() {
        // This only acts when InstanceManager reported that it could not read the list.
        if (instances.listCorruptBackup == null) return
        val goodCopy = InstanceManager.lastGoodFile(paths)
        // One-shot: an existing recovery file is never replaced, so the first preserved good copy
        // survives later failed loads.
        if (Files.isRegularFile(goodCopy) && !Files.exists(recoveryFile)) {
            runCatching { Files.copy(goodCopy, recoveryFile) }.onSuccess {
                log.warn("instances.json could not be read; kept its last good copy as {}", recoveryFile)
            }.onFailure { e -> log.warn("Could not keep the last good instance list", e) }
        }
    }

    /**
     * Looks for instances that dropped out of a loadable list: present in a last-good copy kept at a
     * previous load, registered in nothing now, and with a game folder still on disk. May be slow - it
     * parses JSON - so call it off the UI thread.
     */
    fun checkList(): ListRecovery? {
        // The copy kept by preserve() wins; the last-good file is only the fallback. If neither is
        // readable JSON, files is null and nothing is offered.
        val source = listOf(recoveryFile, InstanceManager.lastGoodFile(paths)).firstOrNull(Files::isRegularFile)
        val files =
            source?.let { file ->
                runCatching { launcherJson.decodeFromString(InstancesFile.serializer(), Files.readString(file)) }.getOrNull()
            }
        val registered = instances.instances.mapTo(HashSet()) { it.id }
        val missing =
            files?.instances.orEmpty().filter { saved ->
                InstanceIds.isValid(saved.id) &&
                    saved.id !in registered &&
                    Files.isDirectory(instances.gameDir(saved.id), LinkOption.NOFOLLOW_LINKS)
            }
        val found = if (source != null && missing.isNotEmpty()) ListRecovery(missing, source) else null
        // The recovery copy is deleted only when it was the source and offers nothing. The
        // last-good copy is left in place.
        if (found == null && source == recoveryFile) runCatching { Files.deleteIfExists(recoveryFile) }
        _recovery.value = found
        return found
    }

    /** Re-adds the missing instances to the current list. */
    fun restoreList(): List<Instance> {
        // Nothing is restored unless checkList found something first.
        val found = _recovery.value ?: return emptyList()
        val restored = instances.addRecovered(found.missing)
        log.info("Restored {} instance(s) from {}", restored.size, found.source)
        // The recovery copy is dropped so the same instances are not offered again.
        dismissList()
        return restored
    }

    /** Deletes the recovery copy and stops offering it. */
    fun dismissList() {
        runCatching { Files.deleteIfExists(recoveryFile) }
        _recovery.value = null
    }

    /**
     * Inspects an instance and returns what it found. May be slow (it reads archives) - call it off
     * the UI thread.
     */
    fun check(instance: Instance): List<InstanceProblem> {
        val root = instances.gameDir(instance.id)
        // Without a game directory nothing else can be checked; its repair is to create it.
        if (!Files.isDirectory(root)) {
            return listOf(
                InstanceProblem(ProblemKind.MISSING_GAME_DIR, root, instance.id),
            )
        }
        val found = mutableListOf<InstanceProblem>()

        // Only real trees are walked: a linked mods/ or config/ points outside this instance.
        findCorruptedMods(root, found)
        findBrokenConfigs(root, found)
        instance.installedVersionId?.let { versionId ->
            val json = paths.versionJson(versionId)
            if (Files.isRegularFile(json) && !readableJson(json)) {
                found += InstanceProblem(ProblemKind.BROKEN_VERSION, json, versionId)
            }
        }
        findBrokenPackManifest(root, found)
        return found
    }

    /**
     * Repairs what [problems] allow, moving damaged files to the trash. Returns how many problems were
     * actually repaired. Refuses to run while the game is open.
     */
    fun repair(instanceId: String, problems: List<InstanceProblem>): Int {
        // The running-game check comes first, so that error is shown even for an unknown id.
        if (isRunning(instanceId)) {
            throw UserFacingException(UiText.of(RepairStrings.closeGameFirst))
        }
        val instance = instances.require(instanceId)
        val root = instances.gameDir(instanceId).toAbsolutePath().normalize()
        var repaired = 0
        for (problem in problems) {
            val target = problem.path.toAbsolutePath().normalize()
            try {
                when (problem.kind) {
                    ProblemKind.MISSING_GAME_DIR -> {
                        Files.createDirectories(root)
                        instances.update(instanceId) { it.copy(installedVersionId = null) }
                    }
                    // The damaged version JSON goes to the trash and the instance's installed version
                    // is cleared.
                    ProblemKind.BROKEN_VERSION -> {
                        val expected = paths.versionJson(problem.label).toAbsolutePath().normalize()
                        // A version JSON lives outside the instance folder, so both its path and
                        // its label must match this instance's installed version before it is
                        // trashed.
                        require(expected == target && instance.installedVersionId == problem.label) {
                            "Not this instance's version: ${problem.label}"
                        }
                        if (Files.exists(target)) trash.move(target, TRASH_CATEGORY, "version-${problem.label}")
                        instances.update(instanceId) { it.copy(installedVersionId = null) }
                    }
                    // Every other damaged file inside the instance goes to the trash.
                    else -> {
                        // Both paths are normalized, so `..` segments cannot slip past this
                        // component-wise prefix check. Excluding root itself keeps the whole
                        // instance from being trashed.
                        require(target.startsWith(root) && target != root) { "Outside the instance: $target" }
                        // NOFOLLOW_LINKS means a link, even a dangling one, is moved itself rather
                        // than its target.
                        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                            trash.move(target, TRASH_CATEGORY, "$instanceId-${target.fileName}")
                        }
                    }
                }
                // This counts as repaired even when the file was already gone and nothing was
                // moved.
                repaired++
            } catch (e: Throwable) {
                log.warn("Could not repair {} of {}: {}", problem.label, instanceId, e.toString())
            }
        }
        log.info("Repaired {} of {} problem(s) in {}", repaired, problems.size, instanceId)
        return repaired
    }

    // ---- detection -------------------------------------------------------------------------------

    private fun findCorruptedMods(root: Path, found: MutableList<InstanceProblem>) {
        val mods = root.resolve("mods")
        if (!Files.isDirectory(mods) || FileLinks.isLink(mods)) return
        // Sorting gives a stable report order. `use` closes the directory stream before the files
        // are checked.
        for (file in Files.list(mods).use { it.toList() }.sortedBy { it.fileName.toString() }) {
            // The name is lowercased so `.JAR` files are checked too.
            val name = file.fileName.toString().lowercase()
            val isMod = Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) &&
                (name.endsWith(".jar") || name.endsWith(".jar.disabled"))
            if (isMod && !readableZip(file)) {
                found += InstanceProblem(ProblemKind.CORRUPT_MOD, file, "mods/${file.fileName}")
            }
        }
    }

    private fun findBrokenConfigs(root: Path, found: MutableList<InstanceProblem>) {
        // A blank options.txt is reported on its own.
        val options = root.resolve("options.txt")
        if (Files.isRegularFile(options, LinkOption.NOFOLLOW_LINKS) && blank(options)) {
            found += InstanceProblem(ProblemKind.EMPTY_OPTIONS, options, "options.txt")
        }
        val config = root.resolve("config")
        if (!Files.isDirectory(config) || FileLinks.isLink(config)) return
        // FileTrees yields relative names. A name without a dot gets an empty extension and is not
        // checked.
        for (rel in FileTrees.listFiles(config).take(MAX_CONFIG_FILES)) {
            val file = config.resolve(rel)
            val ext = rel.substringAfterLast('.', "").lowercase()
            // JSON configs are flagged when blank; known text formats only when filled with NUL bytes.
            val broken = when (ext) {
                "json", "json5" -> blank(file)
                in TEXT_CONFIGS -> zeroFilled(file)
                else -> false
            }
            if (broken) found += InstanceProblem(ProblemKind.BROKEN_CONFIG, file, "config/$rel")
        }
    }

    private fun findBrokenPackManifest(root: Path, found: MutableList<InstanceProblem>) {
        val manifest = root.resolve(".allavel").resolve("modpack.json")
        if (Files.isRegularFile(manifest, LinkOption.NOFOLLOW_LINKS) && !readableJson(manifest)) {
            found += InstanceProblem(
                ProblemKind.BROKEN_PACK_MANIFEST,
                manifest,
                ".allavel/modpack.json",
            )
        }
    }

    companion object {
        /** Trash category for files moved aside by a repair. */
        const val TRASH_CATEGORY = "repair"

        /** Cap on how many config files one check inspects. */
        private const val MAX_CONFIG_FILES = 5_000

        /** Bytes read to decide whether a file is blank or zero-filled. */
        private const val PROBE = 4096

        /** Config formats that are plain text, checked for NUL padding. */
        private val TEXT_CONFIGS = setOf(
            "toml", "cfg", "properties", "txt", "snbt", "yml", "yaml", "ini",
        )

        /** Whether the file is non-empty and opens as a ZIP. */
        internal fun readableZip(file: Path): Boolean = runCatching {
            if (Files.size(file) <= 0) return@runCatching false
            // ZipFile reads the central directory when it opens. A truncated or garbled archive
            // throws there, and getOrDefault turns that into false.
            ZipFile(file.toFile()).use { /* opening the central directory is the test */ }
            true
        }.getOrDefault(false)

        internal fun readableJson(file: Path): Boolean = runCatching {
            launcherJson.parseToJsonElement(Files.readString(file))
            true
        }.getOrDefault(false)

        /**
         * Whether the first bytes are all NUL or whitespace - the footprint of a write cut off before
         * anything real reached the disk.
         */
        internal fun blank(file: Path): Boolean = runCatching {
            val head = Files.newInputStream(file).use { it.readNBytes(PROBE) }
            // An empty file passes this test, because `all` on no bytes is true, so a zero-byte
            // options.txt or JSON config counts as blank. Only the first PROBE bytes decide. Each
            // byte is widened as signed, so bytes 0x80 and above never count as whitespace.
            head.all { it == 0.toByte() || it.toInt().toChar().isWhitespace() }
        }.getOrDefault(false)

        /** Whether the file is non-empty and its first bytes are all NUL. */
        internal fun zeroFilled(file: Path): Boolean = runCatching {
            val head = Files.newInputStream(file).use { it.readNBytes(PROBE) }
            // Unlike blank, an empty file is not reported. A text config only needs to be
            // non-empty and start with PROBE NUL bytes (or be shorter and all NUL).
            head.isNotEmpty() && head.all { it == 0.toByte() }
        }.getOrDefault(false)
    }
}
