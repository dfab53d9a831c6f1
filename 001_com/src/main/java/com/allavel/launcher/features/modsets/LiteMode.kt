/*
 * Runs a per-instance lite mode that switches off known-heavy mods and lowers settings in
 * options.txt. preview builds the plan without changing anything: it reads metadata for enabled,
 * non-link mods, matches mod ids against LiteRules.HEAVY, and asks LiteRules which options to
 * change. enable applies that plan and records what it changed in a JSON state file under the game
 * directory's .allavel folder. disable reads that record back, re-enables the recorded mods,
 * restores untouched settings and deletes the record. Both refuse to run while the game is
 * running, and each completed switch bumps the changes counter.
 */
package com.allavel.launcher.features.modsets

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.content.ModMetadataReader
import com.allavel.launcher.core.storage.AtomicFiles
import com.allavel.launcher.features.gameprofiles.OptionsFile
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path

/**
 * Lite mode: disables the known-heavy mods and lowers the heaviest settings in
 * options.txt, and remembers what it changed so [disable] can put it back.
 */
class LiteMode(
    private val gameDir: (String) -> Path,
    private val content: () -> InstanceContent,
    private val isRunning: (String) -> Boolean = { false },
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val log = LoggerFactory.getLogger(LiteMode::class.java)

    /** Bumped after every on/off change. */
    private val _changes = MutableStateFlow(0)
    // Observers collect this to refresh; only the count changing matters, not its value.
    val changes: StateFlow<Int> = _changes.asStateFlow()

    // When readJson yields null, this falls back to a default LiteModeState, which disable treats
    // as off.
    fun state(instanceId: String): LiteModeState =
        readJson(stateFile(instanceId), LiteModeState.serializer()) ?: LiteModeState()

    /** What on/off would do, without doing it. */
    fun preview(instanceId: String): LitePlan {
        val files = content().mods(instanceId)
            .filter { it.enabled && !it.link }
        val metas = files.associateWith { ModMetadataReader.read(it.path) }
        val heavy = ArrayList<Pair<ContentFile, Pair<String, LiteCategory>>>()
        for ((file, meta) in metas) {
            // The first record in a file whose lowercased id is in HEAVY decides; its
            // original-case id is kept together with the category.
            val hit = meta.mods.firstNotNullOfOrNull { rec -> LiteRules.HEAVY[rec.id.lowercase()]?.let { rec.id to it } }
            if (hit != null) heavy += file to hit
        }
        val heavyFiles = heavy.mapTo(HashSet()) { it.first }
        // Lowercased mod id -> display name of the first remaining mod that depends on it.
        val requiredBy = HashMap<String, String>()
        for ((file, meta) in metas) {
            // Only mods that stay enabled count as dependents. If heavy mod A needs heavy mod B, B
            // gets no requiredBy entry, since A is switched off too.
            if (file !in heavyFiles) {
                meta.mods.forEach { rec ->
                    rec.depends.forEach { dep -> requiredBy.putIfAbsent(dep.id.lowercase(), rec.displayName) }
                }
            }
        }
        val found = heavy.map { (file, hit) ->
            LiteMod(file, hit.first, hit.second, requiredBy[hit.first.lowercase()])
        }.sortedBy { it.category }

        // Without options.txt the plan lowers no settings, so enable never calls writeOptions on a
        // missing file.
        val options = if (Files.isRegularFile(optionsFile(instanceId))) {
            LiteRules.options(OptionsFile.parse(Files.readString(optionsFile(instanceId))))
        } else {
            emptyMap()
        }
        return LitePlan(found, options)
    }

    /** Apply it. Returns what was switched off and lowered. */
    fun enable(instanceId: String): LiteModeState {
        requireStopped(instanceId)
        val before = state(instanceId)
        // Returning early keeps the stored before values from being overwritten by a second
        // enable.
        if (before.on) return before
        val plan = preview(instanceId)
        val content = content()
        // A failure on one mod is logged and skipped. Only the names that were actually disabled
        // are recorded, so disable re-enables just those.
        val disabled = plan.toDisable.mapNotNull { mod ->
            runCatching {
                content.setEnabled(instanceId, mod.file, false)
                mod.file.baseName
            }.onFailure {
                log.warn("Lite mode could not disable {} in {}: {}", mod.file.baseName, instanceId, it.toString())
            }.getOrNull()
        }

        val changed = plan.options
        if (changed.isNotEmpty()) {
            writeOptions(instanceId, changed.mapValues { it.value.after })
        }
        val now = LiteModeState(
            on = true,
            since = clock(),
            disabledMods = disabled,
            options = changed,
        )
        // The state is written only after the mods and options have changed. It holds each
        // option's before and after values, which disable needs.
        writeJson(stateFile(instanceId), LiteModeState.serializer(), now)
        _changes.update { it + 1 }
        log.info(
            "Lite mode on for {}: {} mods disabled, {} settings lowered",
            instanceId, disabled.size, changed.size,
        )
        return now
    }

    /**
     * Put back what was changed — except any setting the user has since edited
     * themselves.
     */
    fun disable(instanceId: String): LiteUndo {
        requireStopped(instanceId)
        val state = state(instanceId)
        // When lite mode is off, all three counts are zero.
        if (!state.on) return LiteUndo(0, 0, 0)

        val content = content()
        val withdrawn = content.setModStates(instanceId, state.disabledMods.associateWith { true })

        var restored = 0
        var kept = 0
        val options = optionsFile(instanceId)
        // If options.txt has since disappeared, nothing is restored and kept stays 0.
        if (state.options.isNotEmpty() && java.nio.file.Files.isRegularFile(options)) {
            val current = OptionsFile.parse(Files.readString(options))
            // A setting is restored only if it still holds the value lite mode wrote. For example,
            // with 3 recorded settings and one since edited by the user, 2 are restored and 1 is
            // kept.
            val lines = state.options.filter { (line, applied) -> current[line] == applied.after }
                .mapValues { (_, applied) -> applied.before }
            kept = state.options.size - lines.size
            if (lines.isNotEmpty()) {
                writeOptions(instanceId, lines)
            }
            restored = lines.size
        }
        // The record is removed even when some settings were kept, so state reads as off
        // afterwards.
        Files.deleteIfExists(stateFile(instanceId))
        _changes.update { it + 1 }
        log.info(
            "Lite mode off for {}: {} mods enabled, {} settings restored, {} kept",
            instanceId, withdrawn.enabled, restored, kept,
        )
        return LiteUndo(withdrawn.enabled, restored, kept)
    }

    /** Writes the given values into options.txt through a temp file and an atomic replace. */
    private fun writeOptions(instanceId: String, values: Map<String, String>) {
        val file = optionsFile(instanceId)
        // The temp file sits beside options.txt, so the replace stays within one directory.
        val temp = file.resolveSibling("${file.fileName}.allavel-tmp")
        // rewrite starts from the current file text, so options.txt must exist here.
        java.nio.file.Files.writeString(temp, LiteRules.rewrite(Files.readString(file), values))
        AtomicFiles.replace(temp, file)
    }

    private fun stateFile(instanceId: String): Path = gameDir(instanceId).resolve(".allavel").resolve(STATE_FILE)

    private fun optionsFile(instanceId: String): Path = gameDir(instanceId).resolve("options.txt")

    private fun requireStopped(instanceId: String) {
        if (isRunning(instanceId)) {
            // This is thrown before anything is read or changed.
            throw UserFacingException(UiText.of(ModSetStrings.closeGameFirst))
        }
    }

    companion object {
        const val STATE_FILE = "lite-mode.json"
    }
}
