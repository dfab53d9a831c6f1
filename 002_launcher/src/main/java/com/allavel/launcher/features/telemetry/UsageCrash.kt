package com.allavel.launcher.features.telemetry

import kotlinx.serialization.Serializable

/**
 * The closed set of known crash kinds a launch may report.
 */
@Serializable
enum class UsageCrash {
    /**
     * Constant names are the serialised values, so renaming one changes what is sent.
     */
    missing_dependency,
    mixin_failure,
    incompatible_mods,
    java_mismatch,
    out_of_memory,
    duplicate_mods,
    other,
}
