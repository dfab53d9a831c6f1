/*
 * Turns a list index into an item key by applying the key function to the instance at that index.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.instances.Instance

internal class CopyWorldDialogKey(private val key: (Instance) -> Any, private val items: List<Instance>) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(items[p1])
    }
}
