/*
 * Shows a backup folder's name as a small title above its list of backups and turns restore and
 * delete taps into dialog requests. Nothing is restored or deleted here; each tap only overwrites
 * the shared dialog state for its owner to act on.
 */
package com.allavel.launcher.features.worlds

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.game.world.WorldBackup

/**
 * The body is a nested Column, so these children get their own 12 dp padding and top-start layout
 * inside the caller's column.
 */
@Composable
internal fun ColumnScope.WorldsBackupsContent(
    folder: String,
    list: List<WorldBackup>,
    dialog: MutableState<WorldDialog?>,
) = Column(
    modifier = Modifier.padding(12.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    Text(
        text = folder,
        style = MaterialTheme.typography.titleSmall,
    )
    // The restore callback is keyed on folder because Restore captures it, while the delete
    // callback captures no folder and is created once; a later tap replaces any pending request.
    BackupList(
        backups = list,
        onRestore = remember(folder) {
            { backup: WorldBackup -> dialog.value = WorldDialog.Restore(folder, backup) }
        },
        onDelete = remember {
            { backup: WorldBackup -> dialog.value = WorldDialog.DeleteBackup(backup) }
        },
    )
}
