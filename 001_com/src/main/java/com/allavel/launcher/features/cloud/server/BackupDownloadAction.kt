/*
 * Downloads a backup once a local destination has been picked, then passes the download result and
 * the app notifier to showResult.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.Backup
import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.i18n.Language
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BackupDownloadAction(
    private val services: AppServices, private val vm: BackupsViewModel,
    private val b: Backup, private val language: Language,
) {
    suspend operator fun invoke() {
        // The picker runs on the IO dispatcher, and a null target ends the action with no download
        // and no notification.
        val target = withContext(Dispatchers.IO) { BackupTargetPicker(language, b)() } ?: return
        showResult(services.notifier, vm.download(b, target))
    }
}
