package com.allavel.launcher.features.testlab.upgrade

/**
 * What to do with a mod the target has no version of.
 */
enum class MissingPolicy {
    /** Keep the mod, disabled. */
    KEEP_DISABLED,

    /** Leave the mod out entirely. */
    LEAVE_OUT,
}
