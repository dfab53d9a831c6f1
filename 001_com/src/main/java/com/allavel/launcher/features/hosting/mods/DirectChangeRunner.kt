package com.allavel.launcher.features.hosting.mods

/** Runs a content change directly, without restarting the server. */
internal suspend fun runDirectChange(change: suspend () -> Unit) = change()
