package com.allavel.launcher.game.official

import java.nio.file.Path

/** Result of a presence check. [install] is non-null when a launcher was found. */
data class OfficialLauncherStatus(
  val install: OfficialLauncherInstall?,
  /** Configured override path that wasn't found, if any. */
  val missingOverride: String?,
  val minecraftDir: Path,
  val profilesFile: Path,
) {
  /**
   * Derived from install, so the two can never disagree.
   */
  val installed get() = install != null
}
