package com.allavel.launcher.features.discover.content

import kotlinx.coroutines.CoroutineScope

internal class IoRunner(
    private val block: () -> Unit
) : suspend (CoroutineScope) -> Unit {
    /**
     * Fits a plain block to the suspend scope shape. The scope is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope) = block()
}
