/*
 * Binds one search hit to the install callback as a no-argument action that forwards that hit.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.core.modrinth.SearchHit

internal class InstallHitAction(
    private val onInstall: (SearchHit) -> Unit,
    private val hit: SearchHit,
) : () -> Unit {
    override fun invoke() = onInstall(hit)
}
