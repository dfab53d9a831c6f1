package com.allavel.launcher.game.launch

import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.game.model.VersionJson
import java.nio.file.Path

/** Fully-resolved inputs for a game launch. */
data class LaunchContext(
    val version: VersionJson,
    val versionName: String,
    val gameDir: Path,
    val assetsRoot: Path,
    val gameAssets: Path,
    val assetIndexName: String,
    val nativesDir: Path,
    val librariesDir: Path,
    val classpath: List<Path>,
    val session: LaunchSession,
    val platform: PlatformInfo,
    val launcherName: String,
    val launcherVersion: String,
    val clientId: String,
    val minMemoryMb: Int,
    val maxMemoryMb: Int,
    val extraJvmArgs: List<String> = emptyList(),
    val launcherJvmArgs: List<String> = emptyList(),
    val launcherGameArgs: List<String> = emptyList(),
    /** Per-instance window size; null when none is set. */
    val resolution: Resolution? = null,
    val fullscreen: Boolean = false,
    val logConfig: Path? = null,
    val logArgument: String? = null,
    val quickPlay: QuickPlay? = null,
)
