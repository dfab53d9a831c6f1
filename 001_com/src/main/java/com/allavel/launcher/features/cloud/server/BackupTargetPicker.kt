/*
 * Opens a save-file dialog titled with the backup's name and offers a local file name built from
 * that name.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.features.cloud.api.Backup
import com.allavel.launcher.features.cloud.files.FilesViewModel
import com.allavel.launcher.i18n.Language

/** The "save as" destination panel for a backup download. */
internal class BackupTargetPicker(
    private val language: Language,
    private val backup: Backup,
) {
    /**
     * Each character other than a letter, digit, space, dot, underscore or hyphen becomes an
     * underscore, and .tar.gz is appended, so "db:1/2" becomes "db_1_2.tar.gz" before it goes to
     * suggestedLocalName.
     */
    suspend operator fun invoke() = FilePickers.saveFile(
        CloudFilesStrings.saveTitle.resolve(language, backup.name),
        FilesViewModel.suggestedLocalName(backup.name.replace(Regex("[^A-Za-z0-9 ._-]"), "_") + ".tar.gz"),
    )
}
