package com.allavel.launcher.game.java

import java.nio.file.Path

/** Một bundled runtime đã cài đúng marker. */
data class InstalledRuntime(val directory: Path, val executable: Path, val marker: RuntimeMarker)
