/*
 * Wraps a backups backend for one server as UI state. Two loaders fetch the backup list by the
 * server's API id and the schedule by its uuid. Each user action runs through action, and the
 * matching loader is then reloaded. Download publishes progress through the transfer flow and
 * clears it when done.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.features.cloud.CloudManageStrings
import com.allavel.launcher.features.cloud.api.Backup
import com.allavel.launcher.features.cloud.api.BackupList
import com.allavel.launcher.features.cloud.api.BackupSchedule
import com.allavel.launcher.features.cloud.api.BackupsBackend
import com.allavel.launcher.features.cloud.api.ServerRef
import com.allavel.launcher.features.cloud.files.Transfer
import com.allavel.launcher.features.cloud.files.downloadTo
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BackupsViewModel(
    private val api: BackupsBackend,
    private val server: ServerRef,
    scope: CoroutineScope,
) {
    val list: Loader<BackupList> = Loader(scope) { api.list(server.apiId) }
    val schedule: Loader<BackupSchedule> = Loader(scope) { api.schedule(server.uuid) }

    /**
     * Null while no download runs; otherwise holds the backup name and the d and t values from the
     * latest progress callback.
     */
    private val _transfer = MutableStateFlow<Transfer?>(null)
    val transfer: StateFlow<Transfer?> = _transfer.asStateFlow()

    /**
     * Reloads the list once action returns, whatever ActionResult it carries, so create, restore
     * and delete show their effect without a manual refresh.
     */
    private suspend fun change(message: UiText, block: suspend () -> Unit): ActionResult =
        action(message, block).also { list.load() }

    suspend fun create(name: String?) = change(UiText.of(CloudManageStrings.backupStarted)) {
        api.create(server.apiId, name)
    }

    suspend fun restore(b: Backup, wipe: Boolean) =
        change(UiText.of(CloudManageStrings.restoreStarted, b.name)) { api.restore(server.apiId, b.id, wipe) }

    suspend fun delete(b: Backup) = change(UiText.of(CloudManageStrings.backupDeleted)) {
        api.delete(server.apiId, b.id)
    }

    /**
     * Null goes to the backend unchanged and appears as "off" in the message. Only the schedule is
     * reloaded, not the list.
     */
    suspend fun setSchedule(value: String?) =
        action(UiText.of(CloudManageStrings.scheduleSaved, value ?: "off")) { api.setSchedule(server.uuid, value) }
            .also { schedule.load() }

    suspend fun download(b: Backup, target: Path): ActionResult =
        action(UiText.of(CloudFilesStrings.downloaded, target.fileName.toString())) {
            // A missing URL ends the action with a user-facing error before downloadTo is called.
            val url = api.downloadUrl(server.apiId, b.id)
                ?: throw UserFacingException(UiText.of(CloudManageStrings.noDownload))
            // The finally clears progress on success, failure or cancellation, so a finished or
            // aborted download does not leave a stale transfer behind.
            try {
                target.downloadTo { out -> api.download(url, out) { d, t -> _transfer.value = Transfer(b.name, d, t) } }
            } finally {
                _transfer.value = null
            }
        }
}
