package com.allavel.launcher.features.worlds

/**
 * Always returns null, whatever argument is passed in.
 */
private object CopyWorldDialogNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
