package com.allavel.launcher.core.update

import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.platform.Platform
import com.allavel.launcher.core.platform.ProcessOutput
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Finds out how this launcher was installed, which decides how it updates and what shortcuts run. */
object InstallChannels {

    /** The channel of the running launcher, detected once. */
    val current: InstallChannel by lazy { detectInstalled(Platform.current.os) }

    /**
     * Linux only: a Flatpak sandbox names its app in `FLATPAK_ID`, an AppImage runtime names its
     * file in `APPIMAGE`, and an executable that `rpm` owns came from an RPM package. Everything
     * else is the standard installer.
     */
    fun detectInstalled(os: OsFamily, env: (String) -> String? = System::getenv): InstallChannel {
        if (os != OsFamily.LINUX) return InstallChannel.Standard
        env("FLATPAK_ID")?.takeIf { it.isNotBlank() }?.let { return InstallChannel.Flatpak(it) }
        env("APPIMAGE")?.takeIf { it.isNotBlank() }?.let { path ->
            val file = Path.of(path)
            if (Files.isRegularFile(file)) return InstallChannel.AppImage(file)
        }
        val exe = System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() } ?: return InstallChannel.Standard
        val ownedByRpm = runCatching {
            ProcessOutput.collect(ProcessBuilder("rpm", "-qf", exe).redirectErrorStream(true).start(), 5, TimeUnit.SECONDS).exitCode == 0
        }.getOrDefault(false)
        return if (ownedByRpm) InstallChannel.Rpm else InstallChannel.Standard
    }

    /**
     * The file a shortcut or URL handler runs to start this launcher: the AppImage itself (its
     * mounted [appPath] changes every run), the packaged executable otherwise, or null when there
     * is none that works outside the launcher (a Flatpak, or a run from the build).
     */
    fun launcherExecutable(channel: InstallChannel, appPath: String?): String? = when (channel) {
        is InstallChannel.AppImage -> channel.file.toString()
        is InstallChannel.Flatpak -> null
        InstallChannel.Standard, InstallChannel.Rpm -> appPath
    }
}
