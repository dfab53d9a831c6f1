/*
 * Binds a mod to onOpen as a no-argument action that passes that mod.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CfMod

internal class OpenModAction(private val onOpen: (CfMod) -> Unit, private val mod: CfMod) : () -> Unit {
    override fun invoke() { onOpen(mod) }
}
