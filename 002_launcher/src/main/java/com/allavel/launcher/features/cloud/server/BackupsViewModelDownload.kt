package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.api.Backup
import com.allavel.launcher.features.cloud.files.Transfer
import java.io.OutputStream

/** Streams a backup download to [out], reporting byte progress as [Transfer]. */
internal suspend fun BackupsViewModel.downloadBackup(url: String, backup: Backup, out: OutputStream) {
    // Each progress callback replaces the whole Transfer, labelled with the backup's name and
    // carrying done and total bytes.
    api.download(url, out) { done, total -> _transfer.value = Transfer(backup.name, done, total) }
}
