package com.allavel.launcher.auth.microsoft

/**
 * A SISU login in progress.
 */
data class SisuLogin(
    val authorizeUrl: String,
    val sessionId: String,
    val state: String,
    val verifier: String,
)
