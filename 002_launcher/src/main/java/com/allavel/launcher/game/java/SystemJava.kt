/*
 * Holds one Java installation: executable path, home directory, optional details and a source
 * label.
 */
package com.allavel.launcher.game.java

import java.nio.file.Path

data class SystemJava(
    val executable: Path,
    val home: Path,
    val details: JavaDetails?,
    val source: String,
)
