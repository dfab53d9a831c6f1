/*
 * Binds a mod to onInstall as a no-argument action that passes that mod.
 */
package com.allavel.launcher.features.curseforge.ui

import com.allavel.launcher.core.curseforge.CfMod

internal class InstallModAction(private val onInstall: (CfMod) -> Unit, private val mod: CfMod) : () -> Unit {
    override fun invoke() { onInstall(mod) }
}
