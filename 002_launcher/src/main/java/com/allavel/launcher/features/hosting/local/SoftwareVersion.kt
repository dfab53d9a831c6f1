/*
 * Describes one software version, with a derived release flag.
 */
package com.allavel.launcher.features.hosting.local

data class SoftwareVersion(
    val id: String,
    val type: String,
    val supported: Boolean,
    val javaMajor: Int?,
    val builds: Int,
) {
    /**
     * Case-sensitive exact match, so every other type string yields false.
     */
    val isRelease: Boolean get() = type == "RELEASE"
}
