package com.allavel.launcher.features.discover.content

/** Runs an I/O lambda inside a coroutine. */
internal suspend fun runIo(block: () -> Unit) = block()
