package com.allavel.launcher.content

/** A project that was skipped, with the reason why. */
data class Skip(val projectId: String, val title: String, val reason: SkipReason)
