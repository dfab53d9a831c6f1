/*
 * Shared function object returning null for every item, whatever it is.
 */
package com.allavel.launcher.features.modtools.search

private object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
