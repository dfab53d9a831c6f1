/*
 * Opens a ConsoleChannel for a URL string, suspending until the channel is returned.
 */
package com.allavel.launcher.features.cloud.console

interface ConsoleTransport {
    suspend fun open(url: String): ConsoleChannel
}
