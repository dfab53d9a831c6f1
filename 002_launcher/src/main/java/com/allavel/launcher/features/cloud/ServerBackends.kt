package com.allavel.launcher.features.cloud

import com.allavel.launcher.features.cloud.api.BackupsBackend
import com.allavel.launcher.features.cloud.api.DatabasesBackend
import com.allavel.launcher.features.cloud.api.FilesBackend
import com.allavel.launcher.features.cloud.api.MembersBackend
import com.allavel.launcher.features.cloud.api.NetworkBackend
import com.allavel.launcher.features.cloud.api.SchedulesBackend
import com.allavel.launcher.features.cloud.api.ServerControl
import com.allavel.launcher.features.cloud.api.ServerRef
import com.allavel.launcher.features.cloud.api.StartupBackend

/**
 * Everything the server screens need. A missing capability is null.
 *
 * [panelOnly] decides which id a server is addressed by: panel servers by their
 * short identifier, others by their API id.
 */
class ServerBackends(
    val control: ServerControl,
    val panelOnly: Boolean,
    val files: FilesBackend? = null,
    val backups: BackupsBackend? = null,
    val databases: DatabasesBackend? = null,
    val network: NetworkBackend? = null,
    val startup: StartupBackend? = null,
    val schedules: SchedulesBackend? = null,
    val members: MembersBackend? = null,
) {
    /**
     * Use this instead of reading identifier or apiId directly, so every backend call picks the
     * same id for the same server as panelOnly decides.
     */
    fun idOf(ref: ServerRef): String = if (panelOnly) ref.identifier else ref.apiId
}
