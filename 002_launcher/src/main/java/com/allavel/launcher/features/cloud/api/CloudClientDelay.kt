package com.allavel.launcher.features.cloud.api

import kotlinx.coroutines.delay

/** Suspends for the given number of milliseconds. */
internal fun CloudClientDelay(): suspend (Long) -> Unit = { ms -> delay(ms) }
