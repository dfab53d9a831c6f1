/*
 * Draws a single-choice segmented row with one button per ContentProvider entry, in enum order.
 * The button equal to selected is highlighted, and a tap reports its entry through onSelect. The
 * function keeps no state of its own, so the highlight only moves when the caller passes the new
 * value back in as selected.
 */
package com.allavel.launcher.features.curseforge.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.i18n.invoke

/**
 * Segmented switch between CurseForge and Modrinth.
 */
@Composable
fun SourceSwitch(
    selected: ContentProvider,
    onSelect: (ContentProvider) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // Index and entry count go to itemShape so each segment's shape matches its place in the
        // row; with two entries, index 0 gets the leading shape and index 1 the trailing one.
        ContentProvider.entries.forEachIndexed { index, source ->
            SegmentedButton(
                selected = source == selected,
                onClick = { onSelect(source) },
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = ContentProvider.entries.size,
                ),
                // Common minimum width for every segment.
                modifier = Modifier.widthIn(min = 104.dp),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = colors.primary,
                    activeContentColor = colors.onPrimary,
                    activeBorderColor = colors.outline,
                    inactiveContainerColor = colors.surfaceContainerHigh,
                    inactiveContentColor = colors.onSurface,
                    inactiveBorderColor = colors.outline,
                ),
                icon = {},
            ) {
                // Every entry other than MODRINTH falls through to the CurseForge label, so a new
                // enum entry would show that label too.
                val label = if (source == ContentProvider.MODRINTH) {
                    CurseForgeStrings.modrinth()
                } else {
                    CurseForgeStrings.curseforge()
                }
                // maxLines = 1 keeps the label on one line inside the segment.
                Text(
                    text = label,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
