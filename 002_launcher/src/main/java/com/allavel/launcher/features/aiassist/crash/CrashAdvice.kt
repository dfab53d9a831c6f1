package com.allavel.launcher.features.aiassist.crash

/**
 * The result the crash sheet renders: an explanation of the crash, the traced
 * culprit if any, and candidate fixes.
 */
data class CrashAdvice(
    /** What went wrong, in plain language. */
    val explanation: String,
    /** The traced culprit mod, if one could be named. */
    val culprit: ModEntry?,
    /** Candidate fixes offered for the crash. */
    val fixes: List<FixAction>,
    /** Number of suggested fixes that were rejected. */
    val rejected: Int,
    /** The parsed finding this advice explains. */
    val explains: CrashFinding? = null,
)
