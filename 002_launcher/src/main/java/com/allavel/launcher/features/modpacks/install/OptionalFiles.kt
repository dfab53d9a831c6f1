package com.allavel.launcher.features.modpacks.install

/**
 * What to do when a pack declares a file as optional.
 */
enum class OptionalFiles {
    /** Written to disk with its real name. */
    ENABLED,

    /** Written to disk as `x.jar.disabled`. */
    DISABLED,
}
