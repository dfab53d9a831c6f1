/*
 * Adds a server address to an instance's server list and reports the outcome through the notifier.
 * Any exception becomes an error notice rather than propagating to the caller.
 */
package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.features.servers.nbt.ServersDat
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun addServerToInstance(
    services: AppServices,
    serverName: String,
    instance: Instance,
    module: ServersModule,
    address: ServerAddress,
) {
    try {
        val result = addToServerListResult(module, instance, serverName, address)
        // An ALREADY_PRESENT result picks the already-in message; every other result reports the
        // server as added.
        val tr = if (result == ServersDat.AddResult.ALREADY_PRESENT) ServersStrings.alreadyIn else ServersStrings.addedTo
        services.notifier.info(UiText.of(tr, serverName, instance.name))
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
    }
}
