package com.allavel.launcher.features.java

import com.allavel.launcher.game.java.SystemJava

/**
 * A detected install together with its on-device disk footprint in [bytes].
 */
data class DetectedJava(val java: SystemJava, val bytes: Long)
