/*
 * Binds one search hit to the open callback as a no-argument action that forwards that hit.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.core.modrinth.SearchHit

internal class OpenHitAction(
    private val onOpen: (SearchHit) -> Unit,
    private val hit: SearchHit,
) : () -> Unit {
    override fun invoke() = onOpen(hit)
}
