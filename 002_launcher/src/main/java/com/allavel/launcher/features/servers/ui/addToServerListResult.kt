/*
 * Runs the servers module's add-to-server-list call on the IO dispatcher and hands its add result
 * back to the caller.
 */
package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.nbt.ServersDat
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun addToServerListResult(
    module: ServersModule,
    instance: Instance,
    serverName: String,
    address: ServerAddress,
): ServersDat.AddResult =
    withContext(Dispatchers.IO) {
        // The caller resumes only after this call returns, so the returned result reflects the
        // finished call.
        module.join.addToServerList(
            instance.id,
            serverName,
            address,
        )
    }
