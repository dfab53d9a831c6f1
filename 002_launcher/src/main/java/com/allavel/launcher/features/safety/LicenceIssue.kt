package com.allavel.launcher.features.safety

/**
 * One bundled file that may not be shared freely: where it sits in the pack,
 * what it is, why it is reported, and its licence.
 */
data class LicenceIssue(
    val path: String,
    val title: String,
    val problem: LicenceProblem,
    /** The licence id, when known. */
    val licence: String? = null,
)
