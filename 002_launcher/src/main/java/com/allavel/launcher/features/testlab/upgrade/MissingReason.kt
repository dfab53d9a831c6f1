package com.allavel.launcher.features.testlab.upgrade

/**
 * Why a mod has no usable target version.
 */
enum class MissingReason {
    /** No version compatible with the target was found. */
    NO_VERSION,

    /** The mod's source is not known. */
    UNKNOWN_SOURCE,

    /** The check for the mod failed. */
    CHECK_FAILED,
}
