/*
 * Lists the three pack formats a dropped file can be recognized as.
 */
package com.allavel.launcher.features.dropinstall

enum class DroppedPackFormat { MRPACK, CURSEFORGE, ENZPACK }
