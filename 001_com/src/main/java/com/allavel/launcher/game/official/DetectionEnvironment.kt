package com.allavel.launcher.game.official

import com.allavel.launcher.core.platform.OsFamily
import java.io.File
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Everything install detection needs that is not the launch instance itself: the OS family, the user's home
 * directory, environment-variable lookup and the filesystem root.
 */
data class DetectionEnvironment(
    val os: OsFamily,
    val home: Path,
    val env: (String) -> String?,
    /** The filesystem root the scan is confined to. */
    val root: Path = Paths.get("/"),
) {
    companion object {
        /**
         * Reads the live process: `user.home`, `System.getenv` and the first listed filesystem
         * root, falling back to `/` when no roots are listed.
         */
        fun current(os: OsFamily): DetectionEnvironment = DetectionEnvironment(
            os = os,
            home = Paths.get(System.getProperty("user.home")),
            env = System::getenv,
            root = File.listRoots().firstOrNull()?.toPath() ?: Paths.get("/"),
        )
    }
}
