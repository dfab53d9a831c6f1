/*
 * Two-way text connection: incoming yields received strings, send writes text, and close ends the
 * connection.
 */
package com.allavel.launcher.features.cloud.console

import kotlinx.coroutines.channels.ReceiveChannel

interface ConsoleChannel {
    val incoming: ReceiveChannel<String>
    suspend fun send(text: String)
    suspend fun close()
}
