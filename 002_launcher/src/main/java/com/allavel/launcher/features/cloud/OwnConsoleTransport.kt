package com.allavel.launcher.features.cloud

import com.allavel.launcher.features.cloud.console.ConsoleChannel
import com.allavel.launcher.features.cloud.console.ConsoleTransport

/**
 * [ConsoleTransport] qui délègue open à [CloudManager.ownTransport].
 */
internal class OwnConsoleTransport(private val manager: CloudManager) : ConsoleTransport {
    /**
     * The transport is read on every call, so a replaced ownTransport value applies to later
     * opens.
     */
    override suspend fun open(url: String): ConsoleChannel =
        manager.ownTransport.value.open(url)
}
