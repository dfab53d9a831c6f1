package com.allavel.launcher.game.official

import com.allavel.launcher.core.platform.OsFamily
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Pure discovery of the official Minecraft launcher and the shared game folder it reads.
 */
object OfficialLauncherDetector {

    /** The official launcher's Microsoft Store identity (package family name and app id). */
    const val STORE_PACKAGE_FAMILY = "Microsoft.4297127D64EC6_8wekyb3d8bbwe"
    const val STORE_APP_ID = "Microsoft.4297127D64EC6_8wekyb3d8bbwe!Minecraft"

    /** The official launcher's Flathub id. */
    const val FLATPAK_ID = "com.mojang.Minecraft"

    /** Where the official launcher can be downloaded. */
    const val DOWNLOAD_URL = "https://www.minecraft.net/download"

    /**
     * Detection snapshot, resolving the optional launcher and game-folder overrides.
     */
    fun detect(
        environment: DetectionEnvironment,
        launcherOverride: String? = null,
        minecraftDirOverride: String? = null,
    ): OfficialLauncherStatus {
        // A blank or whitespace-only override counts as no override.
        val override = launcherOverride?.trim()?.takeIf { it.isNotEmpty() }

        // An override entry counts as the install only when it still exists ...
        val install = if (override != null) {
            // A missing override does not fall back to auto-detection. The install stays null, so
            // the caller sees the stale path instead of a different launcher.
            if (Files.exists(Paths.get(override))) {
                OfficialLauncherInstall(OfficialLauncherKind.CUSTOM, override)
            } else {
                null
            }
        } else {
            find(environment)
        }

        // ... otherwise there is no install and the override is surfaced as the stale path, so the
        // user can see and repair it.
        val minecraftDir = minecraftDirOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(Paths::get)
            ?: defaultMinecraftDir(environment, install)

        // The profiles file is chosen from the resolved game folder, so a folder override applies
        // even when no launcher is found.
        return OfficialLauncherStatus(
            install = install,
            missingOverride = if (override != null && install == null) override else null,
            minecraftDir = minecraftDir,
            profilesFile = LauncherProfilesFile.choose(minecraftDir),
        )
    }

    /**
     * The official launcher's install, in preference order: Microsoft Store (packaged — no entry
     * `.exe`), classic `MinecraftLauncher.exe` (x86 before x64),
     * `/Applications/Minecraft.app` (system before per-user), then `minecraft-launcher` on `PATH`,
     * then the Flathub flatpak.
     */
    fun find(e: DetectionEnvironment): OfficialLauncherInstall? = when (e.os) {
        OsFamily.WINDOWS -> {
            val localAppData = e.env("LOCALAPPDATA")?.let(Paths::get)
                ?: e.home.resolve("AppData/Local")
            // The Store package wins whenever its folder exists. Its location is the app id, not a
            // file path.
            if (Files.isDirectory(localAppData.resolve("Packages").resolve(STORE_PACKAGE_FAMILY))) {
                OfficialLauncherInstall(OfficialLauncherKind.MICROSOFT_STORE, STORE_APP_ID)
            } else {
                // Unset variables are dropped, so a system with only ProgramFiles still checks the
                // x64 location.
                listOf("ProgramFiles(x86)", "ProgramFiles")
                    .mapNotNull { e.env(it)?.let(Paths::get) }
                    .map { it.resolve("Minecraft Launcher").resolve("MinecraftLauncher.exe") }
                    .firstOrNull { Files.isRegularFile(it) }
                    ?.let { OfficialLauncherInstall(OfficialLauncherKind.WINDOWS_EXE, it.toString()) }
            }
        }
        OsFamily.MACOS -> listOf(
            e.root.resolve("Applications/Minecraft.app"),
            e.home.resolve("Applications/Minecraft.app"),
        ).firstOrNull { Files.isDirectory(it) }
            ?.let { OfficialLauncherInstall(OfficialLauncherKind.MAC_APP, it.toString()) }
        OsFamily.LINUX -> {
            // If PATH is unset, nothing is searched. Blank segments are dropped because an empty
            // entry would resolve against the working directory.
            val onPath = (e.env("PATH") ?: "")
                .split(':')
                .filter(String::isNotBlank)
                .map { Paths.get(it).resolve("minecraft-launcher") }
                .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
            if (onPath != null) {
                OfficialLauncherInstall(OfficialLauncherKind.LINUX_BINARY, onPath.toString())
            } else {
                // System (root-shared) install precedes the per-user one.
                listOf(
                    e.root.resolve("var/lib/flatpak/app/$FLATPAK_ID"),
                    e.home.resolve(".local/share/flatpak/app/$FLATPAK_ID"),
                ).firstOrNull { Files.isDirectory(it) }
                    ?.let { OfficialLauncherInstall(OfficialLauncherKind.FLATPAK, FLATPAK_ID) }
            }
        }
    }

    /**
     * The official launcher's per-OS default game folder — the shared `.minecraft` it reads.
     */
    fun defaultMinecraftDir(e: DetectionEnvironment, install: OfficialLauncherInstall? = null): Path {
        return when (e.os) {
            OsFamily.WINDOWS -> (e.env("APPDATA")?.let(Paths::get) ?: e.home.resolve("AppData/Roaming"))
                .resolve(".minecraft")
            OsFamily.MACOS -> e.home.resolve("Library/Application Support/minecraft")
            // The Flathub launcher keeps its data under ~/.var/app/<id>; a native one uses ~/.minecraft.
            OsFamily.LINUX -> if (install?.kind == OfficialLauncherKind.FLATPAK) {
                e.home.resolve(".var/app/$FLATPAK_ID/.minecraft")
            } else {
                e.home.resolve(".minecraft")
            }
        }
    }

    /** The command (argv) that opens `install`. */
    fun openCommand(install: OfficialLauncherInstall, os: OsFamily): List<String> = when (install.kind) {
        // Windows Store: launch the packaged app via its shell verb.
        OfficialLauncherKind.MICROSOFT_STORE -> listOf("explorer.exe", "shell:AppsFolder\\${install.location}")
        OfficialLauncherKind.WINDOWS_EXE,
        OfficialLauncherKind.LINUX_BINARY,
        -> listOf(install.location)
        OfficialLauncherKind.MAC_APP -> listOf("open", "-a", install.location)
        OfficialLauncherKind.FLATPAK -> listOf("flatpak", "run", install.location)
        // A .app bundle opens as one with macOS `open`; anything else runs as a plain executable.
        OfficialLauncherKind.CUSTOM -> if (os == OsFamily.MACOS && install.location.trimEnd('/').endsWith(".app")) {
            listOf("open", "-a", install.location)
        } else {
            listOf(install.location)
        }
    }

    /**
     * Whether the official launcher is running, by its process identity; false when process
     * visibility is unavailable.
     */
    fun isRunning(): Boolean = runCatching {
        // Any failure while listing processes or reading their info yields false rather than
        // propagating.
        ProcessHandle.allProcesses().anyMatch(::matchesLauncher)
    }.getOrDefault(false)

    // The Store package, Windows `MinecraftLauncher.exe`, the Linux `minecraft-launcher` binary, or a
    // binary inside macOS `Minecraft.app`.
    private fun matchesLauncher(p: ProcessHandle): Boolean {
        // A process whose command is hidden yields an empty string, which matches none of the
        // checks below.
        val command = p.info().command().orElse("").replace('\\', '/')
        // Normalising backslashes lets one forward-slash suffix match both Windows and Unix paths.
        // The Store check uses only the package name, without the publisher suffix.
        return command.contains("Microsoft.4297127D64EC6") ||
            command.endsWith("/MinecraftLauncher.exe", ignoreCase = true) ||
            command.endsWith("/minecraft-launcher") ||
            command.contains("/Minecraft.app/Contents/MacOS/")
    }
}
