package com.allavel.launcher.auth.microsoft

/**
 * The user and title tokens of a SISU login.
 */
data class SisuTokens(val userToken: String, val titleToken: String)
