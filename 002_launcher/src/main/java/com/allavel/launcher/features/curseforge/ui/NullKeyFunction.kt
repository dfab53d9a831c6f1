/*
 * Ignores its argument and returns null for any input.
 */
package com.allavel.launcher.features.curseforge.ui

object NullKeyFunction : (Any?) -> Void? {
    override fun invoke(it: Any?): Void? = null
}
