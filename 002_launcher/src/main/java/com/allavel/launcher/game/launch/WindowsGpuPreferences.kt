package com.allavel.launcher.game.launch

import com.allavel.launcher.core.storage.JsonFileStore
import org.slf4j.LoggerFactory
import java.nio.file.Path

// Asks Windows to run an executable on the high-performance GPU by setting its
// per-executable value under HKCU\...\DirectX\UserGpuPreferences to `GpuPreference=2;`.
//
// A value is only written when there is no entry for that executable yet; an entry the
// user already set is theirs to keep. Every value we write is recorded in [created], so
// our own entry can later be told apart from a user's and removed again.
//
// [release] and [releaseAll] undo values we wrote.
class WindowsGpuPreferences(
    private val registry: StringRegistry,
    storeFile: Path,
) {
    private val log = LoggerFactory.getLogger(WindowsGpuPreferences::class.java)

    // Exe path to the value we wrote, so we can later tell our own flag apart from one a
    // user set by hand and clean it up even after the process ended without releasing it.
    private val store = JsonFileStore(
        file = storeFile,
        serializer = GpuPreferencesFile.serializer(),
        defaultValue = {
            GpuPreferencesFile()
        },
    )

    // Every executable path still holding a flag we wrote but have not yet removed.
    val created: Map<String, String> get() = store.value.created

    // Requests high-performance GPU assignment for [executable]. Writes to the registry only
    // when nothing is configured yet, and reports whether the entry was newly created, is
    // still the one we wrote, or belongs to the user.
    @Synchronized
    fun prefer(executable: Path): GpuPreferenceResult {
        // The absolute path keys both the registry and the store, so a relative and an absolute
        // path to one file match.
        val path = executable.toAbsolutePath().toString()
        val current = registry.read(path)
        val owned = store.value.created[path]
        return when {
            current == null -> {
                // The registry write comes before the record, so a failed write leaves nothing
                // recorded as ours.
                registry.write(path, HIGH_PERFORMANCE)
                store.update { it.copy(created = it.created + (path to HIGH_PERFORMANCE)) }
                GpuPreferenceResult.CREATED
            }
            // The registry still holds exactly what we recorded, so nothing is written.
            owned != null && current == owned -> GpuPreferenceResult.ALREADY_OURS
            else -> {
                // A user set this one, so it is theirs; forget any flag we once wrote for it.
                if (owned != null) store.update { it.copy(created = it.created - path) }
                GpuPreferenceResult.USER_VALUE
            }
        }
    }

    // Removes the high-performance flag for [executable] only if we created it. The caller
    // supplies the same path given to [prefer], which is what the registry is keyed on.
    @Synchronized
    fun release(executable: Path): Boolean = releaseName(executable.toAbsolutePath().toString())

    // Removes every flag we created but never released; failures are logged and skipped.
    @Synchronized
    fun releaseAll() {
        // Copy the keys first, because each releaseName call rewrites the store while this loop
        // runs.
        store.value.created.keys.toList().forEach { path ->
            runCatching { releaseName(path) }
                .onFailure { error ->
                    log.warn("Could not remove GPU preference for {}: {}", path, error.message)
                }
        }
    }

    private fun releaseName(path: String): Boolean {
        // With no record, nothing is deleted, even if the value equals HIGH_PERFORMANCE.
        val owned = store.value.created[path] ?: return false
        // It may have been deleted or replaced by hand since; only remove the entry that is
        // still exactly the one we wrote.
        val removed = registry.read(path) == owned
        if (removed) registry.delete(path)
        // The record is dropped even when the value was left in place, so a replaced value is
        // never touched again.
        store.update { it.copy(created = it.created - path) }
        return removed
    }

    companion object {
        const val USER_GPU_PREFERENCES_KEY = "HKCU\\Software\\Microsoft\\DirectX\\UserGpuPreferences"
        const val HIGH_PERFORMANCE = "GpuPreference=2;"
    }
}
