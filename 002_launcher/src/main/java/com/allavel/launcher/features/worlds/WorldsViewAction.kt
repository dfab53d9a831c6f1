/*
 * Adapts a suspending block into a plain callback by passing it, with the held scope and services,
 * to act.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.core.AppServices

import kotlinx.coroutines.CoroutineScope

internal class WorldsViewAction(private val scope: CoroutineScope, private val services: AppServices) : (suspend () -> Unit) -> Unit {
    override fun invoke(p1: suspend () -> Unit) {
        act(scope, services, block = p1)
    }
}
