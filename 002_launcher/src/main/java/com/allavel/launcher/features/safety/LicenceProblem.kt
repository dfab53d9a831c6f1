package com.allavel.launcher.features.safety

/**
 * Why a bundled file cannot be shared, as the player is told about it.
 */
enum class LicenceProblem {
    /** The author turned off third-party distribution on CurseForge. */
    DISTRIBUTION_DISABLED,
    /** "All Rights Reserved" / "ARR": the author keeps every right over it. */
    ALL_RIGHTS_RESERVED,
    /** A licence that is not one of the known ones. */
    CUSTOM_LICENCE,

    /** Found on neither Modrinth nor CurseForge. */
    UNKNOWN_ORIGIN,
}
