/*
 * Suspends the calling coroutine for the given milliseconds without blocking its thread.
 */
package com.allavel.launcher.features.cloud.api

private suspend fun cloudDelay(millis: Long) {
    kotlinx.coroutines.delay(millis)
}
