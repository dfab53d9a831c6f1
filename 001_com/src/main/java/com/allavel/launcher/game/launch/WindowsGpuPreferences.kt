package com.allavel.launcher.game.launch

import com.allavel.launcher.core.storage.JsonFileStore
import java.nio.file.Path
import org.slf4j.LoggerFactory

/**
 * Sets a high-performance GPU preference for an executable only when none exists,
 * and never overwrites an existing preference. The values the launcher wrote are
 * recorded so that only those are removed again.
 */
class WindowsGpuPreferences(
    private val registry: StringRegistry,
    storeFile: Path,
) {
    private val log = LoggerFactory.getLogger(WindowsGpuPreferences::class.java)
    private val store =
        JsonFileStore(
            storeFile,
            GpuPreferencesFile.serializer(),
        ) { GpuPreferencesFile() }

    /** executable-path -> the value the launcher wrote. */
    val created: Map<String, String> get() = store.value.created

    /**
     * Serializes read-compare-write on the registry and the store within this instance.
     */
    @Synchronized
    fun prefer(executable: Path): GpuPreferenceResult {
        // The registry value name and the store key are both the absolute path string.
        val key = executable.toAbsolutePath().toString()
        val current = registry.read(key)
        val ours = store.value.created[key]
        return when {
            current == null -> {
                // The registry is written before the store, so a failed write is never recorded as
                // ours.
                registry.write(key, HIGH_PERFORMANCE)
                store.update { it.copy(created = it.created + (key to HIGH_PERFORMANCE)) }
                GpuPreferenceResult.CREATED
            }

            ours != null && current == ours -> {
                GpuPreferenceResult.ALREADY_OURS
            }

            else -> {
                // The user changed our value; it is theirs now, so stop owning it.
                if (ours != null) store.update { it.copy(created = it.created - key) }
                // This also covers a value that existed before the launcher ever wrote one. It is
                // left untouched.
                GpuPreferenceResult.USER_VALUE
            }
        }
    }

    /**
     * Remove the entry only if it is still the exact value the launcher wrote.
     *
     * @return whether the registry entry was removed
     */
    @Synchronized
    fun release(executable: Path): Boolean = releaseName(executable.toAbsolutePath().toString())

    /**
     * Release every preference the store recorded.
     */
    @Synchronized
    fun releaseAll() {
        // The keys are copied because releaseName removes entries while the loop runs. A key whose
        // release throws before the store update stays recorded.
        store.value.created.keys.toList().forEach { key ->
            runCatching { releaseName(key) }
                .onFailure { log.warn("Could not remove GPU preference for {}: {}", key, it.message) }
        }
    }

    private fun releaseName(key: String): Boolean {
        // Unrecorded names return false without touching the registry.
        val ours = store.value.created[key] ?: return false
        val current = registry.read(key)
        val removed = current == ours
        if (removed) {
            registry.delete(key)
        }
        // The record is dropped even when the value was not deleted, because a changed value
        // belongs to the user.
        store.update { it.copy(created = it.created - key) }
        return removed
    }

    companion object {
        /** Per-executable GPU preference value selecting maximum performance. */
        const val HIGH_PERFORMANCE: String = "GpuPreference=2;"

        /**
         * Per-executable GPU preferences. Each value name is an absolute executable path.
         */
        const val USER_GPU_PREFERENCES_KEY: String = """HKCU\Software\Microsoft\DirectX\UserGpuPreferences"""
    }
}
