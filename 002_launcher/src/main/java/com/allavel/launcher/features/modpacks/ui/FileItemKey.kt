package com.allavel.launcher.features.modpacks.ui

/** Default per-item value for the file list; always null. */
object FileItemKey : (Any?) -> Void? {
    /**
     * The argument is never read, and the result is always null.
     */
    override fun invoke(it: Any?): Void? = null
}
