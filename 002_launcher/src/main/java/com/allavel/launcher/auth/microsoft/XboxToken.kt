package com.allavel.launcher.auth.microsoft

/** Token utente Xbox Live con il relativo hash utente. */
data class XboxToken(val token: String, val userHash: String)
