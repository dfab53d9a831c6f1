package com.allavel.launcher.features.worlds

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.game.world.WorldBackup
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.TooltipIconButton

// Lists saved world backups, each row with a restore button and a delete action.
@Composable
internal fun BackupList(
    backups: List<WorldBackup>,
    onRestore: (WorldBackup) -> Unit,
    onDelete: (WorldBackup) -> Unit,
) {
    // Read once so every date follows the current language.
    val language = LocalLanguage.current
    Column {
        // Every backup is composed eagerly rather than lazily; an empty list renders an empty
        // Column with no placeholder.
        backups.forEach { backup ->
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is decorative, so it has no content description; the date text
                // identifies the row.
                Icon(
                    Icons.Outlined.Backup,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives the date all width left over after the fixed-size items, so the
                // size, restore button and delete icon stay pinned to the row's end.
                Text(
                    formatDateTime(backup.createdAt, language), modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    Formatters.bytes(backup.sizeBytes),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                // Both callbacks capture this row's backup, so a click always reports the item it
                // sits beside.
                TextButton(onClick = { onRestore(backup) }) { Text(CommonStrings.restore_backup()) }
                TooltipIconButton(Icons.Outlined.DeleteOutline, CommonStrings.delete(), { onDelete(backup) })
            }
        }
    }
}
