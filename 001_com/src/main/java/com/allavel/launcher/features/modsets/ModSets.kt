package com.allavel.launcher.features.modsets

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Path
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Named mod selections an instance can switch between. Stored per instance
 * under the instance's game directory.
 */
class ModSets(
    private val gameDir: (String) -> Path,
    private val content: () -> InstanceContent,
    /** Whether the instance's game process is alive; switching is refused
     *  while it is. */
    private val isRunning: (String) -> Boolean = { false },
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val log: Logger = LoggerFactory.getLogger(ModSets::class.java)

    private val _changes = MutableStateFlow(0)

    /** Invalidation tick, incremented on every write to any instance's sets. */
    val changes: StateFlow<Int> = _changes.asStateFlow()

    private fun file(instanceId: String): Path =
        gameDir(instanceId).resolve(LAUNCHER_DIR).resolve(FILE)

    fun read(instanceId: String): ModSetsFile =
        readJson(file(instanceId), ModSetsFile.serializer()) ?: ModSetsFile()

    private fun write(instanceId: String, value: ModSetsFile) {
        writeJson(file(instanceId), ModSetsFile.serializer(), value)
        // Bumped only after the file write returns. One counter covers every instance.
        _changes.update { it + 1 }
    }

    private fun mods(instanceId: String): List<ContentFile> = content().mods(instanceId)

    /**
     * Captures the instance's *current* on/off states as a new set.
     */
    fun save(instanceId: String, name: String): ModSet {
        // Trimmed before truncation, so names are at most 40 characters. Whitespace-only input
        // ends up empty.
        val trimmed = name.trim().take(MAX_NAME)
        if (trimmed.isEmpty()) {
            throw UserFacingException(UiText.of(ModSetStrings.nameMissing))
        }
        val mods = mods(instanceId)
        val set = ModSet(
            name = trimmed,
            enabled = mods.filter { it.enabled }.map { it.baseName }.toSortedSet(),
            disabled = mods.filter { !it.enabled }.map { it.baseName }.toSortedSet(),
            savedAt = clock(),
        )
        val current = read(instanceId)
        // Replacing an existing name is allowed, so only a *new* name is
        // capped.
        if (current.find(trimmed) == null && current.sets.size >= MAX_SETS) {
            // With 20 sets stored, a 21st name fails, but re-saving one of the 20 succeeds.
            throw UserFacingException(UiText.of(ModSetStrings.tooMany, MAX_SETS))
        }
        // Matching is case-insensitive, so the new set replaces any set differing only in case and
        // moves to the end of the list.
        write(
            instanceId,
            current.copy(
                sets = current.sets.filterNot { it.name.equals(trimmed, ignoreCase = true) } + set,
                // The folder is now exactly this set, so it is by definition
                // the active one.
                active = trimmed,
            ),
        )
        return set
    }

    /**
     * Switches the instance to [name]'s on/off partition. Refused outright
     * while the game is running.
     */
    fun apply(instanceId: String, name: String): ModSetResult {
        // Checked before anything is read, so a running game leaves both the stored sets and the
        // mod states untouched.
        if (isRunning(instanceId)) {
            throw UserFacingException(UiText.of(ModSetStrings.closeGameFirst))
        }
        val current = read(instanceId)
        val set = current.find(name)
            ?: throw UserFacingException(UiText.of(ModSetStrings.missingSet, name))

        val instanceContent = content()
        // Enabled names map to true, disabled names to false.
        val wanted = set.enabled.associateWith { true } + set.disabled.associateWith { false }
        val result = instanceContent.setModStates(instanceId, wanted)

        // Written only after setModStates returns, so if it throws, active keeps its old value.
        // The stored casing of the name is recorded, not the caller's.
        write(instanceId, current.copy(active = set.name))

        log.info(
            "Applied mod set {} to {}: {} enabled, {} disabled, {} unknown, {} missing",
            set.name, instanceId, result.enabled, result.disabled, result.unknown, result.missing,
        )
        return result
    }

    fun rename(instanceId: String, from: String, to: String) {
        val trimmed = to.trim().take(MAX_NAME)
        // A blank new name is ignored without error.
        if (trimmed.isEmpty()) return
        val current = read(instanceId)
        // Renaming a set to another casing of its own name is allowed.
        if (current.find(trimmed) != null && !trimmed.equals(from, ignoreCase = true)) {
            throw UserFacingException(UiText.of(ModSetStrings.nameTaken, trimmed))
        }
        // Even if no set matches from, the file is rewritten and changes ticks.
        write(
            instanceId,
            current.copy(
                sets = current.sets.map {
                    if (it.name.equals(from, ignoreCase = true)) it.copy(name = trimmed) else it
                },
                active = if (current.active.equals(from, ignoreCase = true)) trimmed else current.active,
            ),
        )
    }

    // Unknown names still cause a rewrite. Active is cleared only when it named the deleted set.
    fun delete(instanceId: String, name: String) {
        val current = read(instanceId)
        write(
            instanceId,
            current.copy(
                sets = current.sets.filterNot { it.name.equals(name, ignoreCase = true) },
                active = current.active.takeUnless { it.equals(name, ignoreCase = true) },
            ),
        )
    }

    companion object {
        const val LAUNCHER_DIR = ".allavel"
        const val FILE = "mod-sets.json"
        const val MAX_SETS = 20
        private const val MAX_NAME = 40
    }
}
