package com.allavel.launcher.ui.components

/**
 * Suspending identity function: returns its argument unchanged, never actually suspending.
 */
internal class ScrollableTabStripBooleanLambda : suspend (Boolean) -> Boolean {
    override suspend fun invoke(p: Boolean): Boolean {
        return p
    }
}
