package com.allavel.launcher.content

/** A candidate project together with what needs it. */
data class Suggestion(val candidate: Candidate, val neededBy: String)
