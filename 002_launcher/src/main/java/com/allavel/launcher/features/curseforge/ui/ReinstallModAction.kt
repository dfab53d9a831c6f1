/*
 * Binds a mod to onReinstall as a no-argument action that passes that mod.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CfMod

internal class ReinstallModAction(private val onReinstall: (CfMod) -> Unit, private val mod: CfMod) : () -> Unit {
    override fun invoke() { onReinstall(mod) }
}
