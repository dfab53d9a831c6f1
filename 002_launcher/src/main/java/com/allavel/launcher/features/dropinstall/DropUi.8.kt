package com.allavel.launcher.features.dropinstall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.theme.extended

/**
 * One card per drop item: name and optional kind label, a state pill, a selection switch, a counts
 * line, and any rejection message.
 */
@Composable
private fun DropItemRow(
    item: DropItem,
    checked: Boolean,
    onCheck: (Boolean) -> Unit,
    onWorld: (String) -> Unit,
) {
    val enabled = item.installable
    val colors = MaterialTheme.colorScheme
    // The pill states the item's lifecycle *state* (installed/duplicate); a gate rejection is
    // shown as "not installable".
    val status = when {
        // Installed and duplicate win over a rejection, so such an item's pill shows its state
        // while the red rejection text below still appears.
        item.status == ItemStatus.INSTALLED -> DropInstallStrings.installed()
        item.status == ItemStatus.DUPLICATE -> DropInstallStrings.duplicate()
        item.rejection != null -> DropInstallStrings.notInstallable()
        else -> null
    }
    // Items without a kind show no label.
    val kindLabel = item.kind?.let { DropInstallStrings.kind(it)() }
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.surfaceContainer,
    ) {
        // The item kind is a small dim mono label next to the name.
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag("drop-item-${item.id}")
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the text column take the width left beside the switch, so a
                // long name ellipsizes instead of pushing the switch off the row.
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(item.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (kindLabel != null) {
                            Text(kindLabel, style = MaterialTheme.typography.labelSmall, fontFamily = FontFamily.Monospace, color = colors.onSurfaceVariant)
                        }
                    }
                    if (status != null) {
                        StatusPill(status, installed = item.status == ItemStatus.INSTALLED)
                    }
                }
                // Not installable items always show the switch off and disabled, even when the
                // passed checked value is true.
                Switch(checked = enabled && checked, onCheckedChange = onCheck, enabled = enabled)
            }
            // The second value alone decides whether the italic duplicate line is drawn, apart
            // from the pill.
            val (counts, duplicate) = dropItemRowText(item)
            Text(counts, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
            if (duplicate) Text(DropInstallStrings.duplicate(), style = MaterialTheme.typography.labelMedium, fontStyle = FontStyle.Italic, color = colors.primary)
            // The gate's rejection message explains why the drop is not installable.
            if (!item.rejection.isNullOrBlank()) {
                Text(item.rejection, style = MaterialTheme.typography.bodySmall, color = colors.error)
            }
        }
    }
}

/**
 * Small label chip; only the installed state gets the check icon and the accent colours.
 */
@Composable
private fun StatusPill(text: String, installed: Boolean) {
    val colors = MaterialTheme.colorScheme
    // The accent tier is used for the installed state; other states stay in the neutral surface tier.
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (installed) MaterialTheme.extended.accentContainer else colors.surfaceContainerHighest,
        contentColor = if (installed) MaterialTheme.extended.onAccentContainer else colors.onSurfaceVariant,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (installed) {
                // A null description marks the icon as decorative; the text beside it carries the
                // meaning.
                Icon(Icons.Outlined.CheckCircle, null, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
            }
            Text(text, style = MaterialTheme.typography.labelMedium)
        }
    }
}
