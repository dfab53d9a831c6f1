package com.allavel.launcher.game.launch

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.instances.Instance
import java.nio.file.Path

/**
 * Routes the game onto the machine's high-performance GPU — the "Prefer
 * dedicated GPU" beta feature.
 *
 * - **Windows**: a per-executable graphics preference ([WindowsGpuPreferences]).
 * - **Linux**: extra environment variables from [LinuxGpu.env].
 * - **macOS**: not supported; nothing is changed.
 *
 * [releaseAll] reverts every preference the launcher set.
 */
class DedicatedGpu(
    private val os: OsFamily,
    private val windows: WindowsGpuPreferences?,
    private val nvidiaDriverLoaded: () -> Boolean = { LinuxGpu.nvidiaDriverLoaded() },
) {
    /** Whether [instance] should prefer the dedicated GPU. */
    fun wanted(instance: Instance, global: LauncherSettings): Boolean {
        // With the beta flag off or on macOS this is false whatever either setting says.
        if (!supported(os) || !global.isEnabled(BetaFeature.DEDICATED_GPU)) return false
        // A null per-instance setting inherits the global preference.
        val perInstance = instance.settings.dedicatedGpu ?: global.preferDedicatedGpu
        return perInstance
    }

    /**
     * Applies the preference for [java] and returns the extra environment the
     * launch needs (empty unless [wanted] and this OS selects via env vars).
     * [line] writes the "what changed" notes into the launch log.
     */
    fun prepare(
        java: Path,
        wanted: Boolean,
        line: (String) -> Unit,
    ): Map<String, String> =
        when (os) {
            OsFamily.WINDOWS -> {
                // Without a WindowsGpuPreferences nothing is changed or logged, and the launch
                // still gets an empty environment.
                windows?.let { prefs ->
                    runCatching {
                        if (wanted) {
                            when (prefs.prefer(java)) {
                                GpuPreferenceResult.CREATED ->
                                    line("High-performance GPU requested for $java (Windows graphics preference)")
                                GpuPreferenceResult.ALREADY_OURS ->
                                    line("High-performance GPU preference already set for $java")
                                // A preference set outside the launcher is never overwritten.
                                GpuPreferenceResult.USER_VALUE ->
                                    line(
                                        "Windows already has a graphics preference for $java (set outside the launcher); left as it is",
                                    )
                            }
                        } else {
                            // Only the launcher's own preference is removed; when release returns
                            // false nothing is logged.
                            if (prefs.release(java)) {
                                line("Removed the launcher's GPU preference for $java")
                            }
                        }
                    }.onFailure { line("Could not change the Windows GPU preference: ${it.message}") }
                }
                // Windows selects per executable, so no environment variables are needed.
                emptyMap()
            }
            OsFamily.LINUX ->
                if (wanted) {
                    // The driver check runs on every prepare call and is injectable through the
                    // constructor.
                    val env = LinuxGpu.env(nvidiaDriverLoaded())
                    line("High-performance GPU requested: ${env.entries.joinToString(" ") { "${it.key}=${it.value}" }}")
                    env
                } else {
                    emptyMap()
                }
            // On macOS the preference is ignored even when wanted.
            OsFamily.MACOS -> emptyMap()
        }

    /** Reverts every GPU preference the launcher set. */
    fun releaseAll() {
        windows?.releaseAll()
    }

    companion object {
        /** The dedicated GPU can be selected on every OS family except macOS. */
        fun supported(os: OsFamily): Boolean = os != OsFamily.MACOS
    }
}
