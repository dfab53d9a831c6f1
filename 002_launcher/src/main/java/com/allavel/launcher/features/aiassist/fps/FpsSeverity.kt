package com.allavel.launcher.features.aiassist.fps

/** Impact of an FPS cause, declared from highest to lowest. */
enum class FpsSeverity { HIGH, MEDIUM, LOW }
