/*
 * Adds a server to an instance's server list and shows the result to the user. The write runs on
 * the IO dispatcher, and the message is then chosen by whether the entry was already in the list.
 * Any exception is shown as an error notification instead of being thrown to the caller.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adds the server to the instance's server list, then reports the outcome. */
internal suspend fun addToInstanceButtonAction(
    services: AppServices,
    serverName: String,
    instance: Instance,
    module: ServersModule,
    address: ServerAddress,
) {
    try {
        val result = withContext(Dispatchers.IO) { module.join.addToServerList(instance.id, serverName, address) }
        // Only ALREADY_PRESENT picks the "already in" text; any other result is reported as added.
        val text = if (result == ServersDat.AddResult.ALREADY_PRESENT) {
            ServersStrings.alreadyIn
        } else {
            ServersStrings.addedTo
        }
        // The server name and the instance name fill the chosen text in that order.
        services.notifier.info(UiText.of(text, serverName, instance.name))
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
    }
}
