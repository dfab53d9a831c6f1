package com.allavel.launcher.features.compare

/**
 * Runs the block inline in the caller's context; no dispatcher switch happens, so blocking work
 * blocks the caller.
 */
suspend fun runCopy(block: () -> Unit) = block()
