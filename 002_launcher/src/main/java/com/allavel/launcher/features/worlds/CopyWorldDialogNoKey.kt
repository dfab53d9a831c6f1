/*
 * Returns null for every argument, whatever its type or value.
 */
package com.allavel.launcher.features.worlds

internal object CopyWorldDialogNoKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
