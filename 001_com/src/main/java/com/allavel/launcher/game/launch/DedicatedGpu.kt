package com.allavel.launcher.game.launch

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.instances.Instance

import java.nio.file.Path

/**
 * Routes the game to the high-performance GPU: a per-executable graphics preference on Windows,
 * environment variables on Linux, nothing on macOS.
 */
class DedicatedGpu(
    private val os: OsFamily,
    private val windows: WindowsGpuPreferences?,
    private val nvidiaDriverLoaded: () -> Boolean = { LinuxGpu.nvidiaDriverLoaded() },
) {
    /** The instance setting wins; without one the global preference applies. */
    fun wanted(instance: Instance, global: LauncherSettings): Boolean =
        supported(os) &&
            global.isEnabled(BetaFeature.DEDICATED_GPU) &&
            (instance.settings.dedicatedGpu ?: global.preferDedicatedGpu)

    /** Applies or withdraws the preference for [java] and returns extra environment for the game. */
    fun prepare(java: Path, wanted: Boolean, line: (String) -> Unit): Map<String, String> = when (os) {
        OsFamily.WINDOWS -> {
            // The local copy lets the nullable property be smart-cast.
            val prefs = windows
            if (prefs != null) {
                // Any failure from the preference store is only logged, so a broken preference
                // never blocks the launch.
                runCatching {
                    if (wanted) {
                        when (prefs.prefer(java)) {
                            GpuPreferenceResult.CREATED ->
                                line("High-performance GPU requested for $java (Windows graphics preference)")
                            GpuPreferenceResult.ALREADY_OURS ->
                                line("High-performance GPU preference already set for $java")
                            // A preference set outside the launcher is reported but not
                            // overwritten.
                            GpuPreferenceResult.USER_VALUE ->
                                line("Windows already has a graphics preference for $java (set outside the launcher); left as it is")
                        }
                    } else if (prefs.release(java)) {
                        // Nothing is logged when there was no launcher-owned preference to remove.
                        line("Removed the launcher's GPU preference for $java")
                    }
                }.onFailure {
                    line("Could not change the Windows GPU preference: ${it.message}")
                }
            }
            // On Windows the preference lives outside the process, so no extra environment is
            // passed.
            emptyMap()
        }
        OsFamily.LINUX ->
            if (wanted) {
                // The driver check runs on every prepare, so the variables follow the driver
                // currently loaded.
                LinuxGpu.env(nvidiaDriverLoaded()).also {
                    line("High-performance GPU requested: " + it.entries.joinToString(" ") { (k, v) -> "$k=$v" })
                }
            } else {
                emptyMap()
            }
        OsFamily.MACOS -> emptyMap()
    }

    fun releaseAll() {
        windows?.releaseAll()
    }

    companion object {
        /**
         * Only macOS is excluded, so wanted() is false there whatever the settings say.
         */
        fun supported(os: OsFamily): Boolean = os != OsFamily.MACOS
    }
}
