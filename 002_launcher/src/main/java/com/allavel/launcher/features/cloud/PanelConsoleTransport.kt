package com.allavel.launcher.features.cloud

import com.allavel.launcher.features.cloud.console.ConsoleChannel
import com.allavel.launcher.features.cloud.console.ConsoleTransport

/**
 * [ConsoleTransport] qui délègue open à [CloudManager.panelTransport], même patron que
 * [OwnConsoleTransport].
 */
internal class PanelConsoleTransport(private val manager: CloudManager) : ConsoleTransport {
    /**
     * The transport is read at each open, so a newly assigned panelTransport value takes effect
     * without recreating this object.
     */
    override suspend fun open(url: String): ConsoleChannel =
        manager.panelTransport.value.open(url)
}
