/*
 * Wraps kotlinx delay in a suspend function that pauses the calling coroutine for timeMillis
 * without blocking its thread.
 */
package com.allavel.launcher.features.cloud.console

import kotlinx.coroutines.delay

internal suspend fun delayLambda(timeMillis: Long) { delay(timeMillis) }
