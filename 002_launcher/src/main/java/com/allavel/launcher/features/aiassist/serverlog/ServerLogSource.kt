package com.allavel.launcher.features.aiassist.serverlog

/**
 * Supplies the server-log text to analyze.
 */
interface ServerLogSource {
    /**
     * Suspending, so an implementation may wait on file or network I/O.
     */
    suspend fun read(): ServerLogText
}

/** The log text read from a source and where it came from, shown to the user and the model. */
data class ServerLogText(
    val text: String,
    val origin: String,
)
