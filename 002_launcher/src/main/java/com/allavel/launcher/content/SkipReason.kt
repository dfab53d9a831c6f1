package com.allavel.launcher.content

/**
 * apiName is the lowercase string for each reason, separate from the constant's name.
 */
enum class SkipReason(val apiName: String) {
    /** The project is already installed. */
    ALREADY_INSTALLED("already_installed"),

    /** The provider has no version of the project that is compatible. */
    NO_COMPATIBLE_VERSION("no_compatible_version"),
}
