package com.allavel.launcher.features.hosting.mods

/** Runs the given server change. */
internal suspend fun runServerChange(change: suspend () -> Unit) = change()
