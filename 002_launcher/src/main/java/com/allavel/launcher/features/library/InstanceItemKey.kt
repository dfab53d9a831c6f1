/*
 * Key function that maps every item, whatever it is, to null.
 */
package com.allavel.launcher.features.library

internal object InstanceItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
