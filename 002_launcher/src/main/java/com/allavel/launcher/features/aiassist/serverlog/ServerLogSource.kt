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
