package com.allavel.launcher.features.modpacks.export

/**
 * The pack formats export can write, each with the file extension of the
 * archive it produces.
 */
enum class ExportFormat(val extension: String) {
    ENZPACK("enzpack"),
    MRPACK("mrpack"),
    /**
     * CURSEFORGE and PRISM share "zip", so the extension alone does not identify the format.
     */
    CURSEFORGE("zip"),
    PRISM("zip"),
}
