package com.allavel.launcher.auth.allavel

/** What the OAuth redirect brought back to the [LoopbackReceiver]. */
sealed interface LoopbackResult {
    data class Code(val code: String) : LoopbackResult

    data class Error(val error: String, val description: String?) : LoopbackResult
}
