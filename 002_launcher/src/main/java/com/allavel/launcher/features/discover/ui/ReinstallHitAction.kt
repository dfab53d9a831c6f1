/*
 * Binds one search hit to the reinstall callback as a no-argument action that forwards that hit.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.core.modrinth.SearchHit

internal class ReinstallHitAction(
    private val onReinstall: (SearchHit) -> Unit,
    private val hit: SearchHit,
) : () -> Unit {
    override fun invoke() = onReinstall(hit)
}
