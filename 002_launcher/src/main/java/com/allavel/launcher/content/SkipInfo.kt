package com.allavel.launcher.content

/**
 * Gives extra detail for a skip. Every field defaults to null, so any of them may be left out.
 */
data class SkipInfo(
    val neededBy: String? = null,
    /** The version that is already installed, if any. */
    val installedVersion: String? = null,
    /** Another provider the content may come from, if any. */
    val otherSource: ContentProvider? = null,
)
