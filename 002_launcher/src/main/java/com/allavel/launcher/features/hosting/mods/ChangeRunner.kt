package com.allavel.launcher.features.hosting.mods

/**
 * Accepts an apply-on-save change as a suspending block to be run by the implementation.
 */
interface ChangeRunner {
    fun submit(change: suspend () -> Unit)
}
