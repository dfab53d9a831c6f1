/*
 * Exposes the current wall-clock time, in epoch milliseconds, as a function value.
 */
package com.allavel.launcher.features.cloud.api

internal val CloudClientClock: () -> Long = { System.currentTimeMillis() }
