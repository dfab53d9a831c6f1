package com.allavel.launcher.game.official

import com.allavel.launcher.core.platform.OsFamily
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Everything the location resolver needs to ask the world: the OS the paths
 * belong to, the user home, how environment variables resolve, and the volume
 * root a bare drive suffix is anchored to.
 *
 * [root] defaults to `/`.
 */
data class DetectionEnvironment(
    val os: OsFamily,
    val home: Path,
    val env: (String) -> String?,
    val root: Path = Paths.get("/"),
) {
    companion object {
        /**
         * Snapshot of the running process; os is passed in as given, not detected here.
         */
        fun current(os: OsFamily): DetectionEnvironment {
            val home = Paths.get(System.getProperty("user.home"))
            // The first volume root reported by the file system, falling back to `/`.
            val root = File.listRoots().firstOrNull()?.toPath() ?: Paths.get("/")
            // System::getenv returns null for an unset variable.
            return DetectionEnvironment(os, home, System::getenv, root)
        }
    }
}
