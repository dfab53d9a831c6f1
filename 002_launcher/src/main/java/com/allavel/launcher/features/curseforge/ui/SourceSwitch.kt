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
 * Segmented `[ Modrinth ] [ CurseForge ]` para elegir el proveedor de contenido; la opción
 * activa usa el color primario.
 */
@Composable
fun SourceSwitch(
    selected: ContentProvider,
    onSelect: (ContentProvider) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // Selection is owned by the caller; clicking the already active button still calls onSelect.
    SingleChoiceSegmentedButtonRow(modifier = modifier) {
        // Button order follows enum declaration order, and itemShape(i, size) rounds only the
        // outer corners of the first and last buttons.
        ContentProvider.entries.forEachIndexed { i, provider ->
            SegmentedButton(
                selected = provider == selected,
                onClick = { onSelect(provider) },
                shape = SegmentedButtonDefaults.itemShape(i, ContentProvider.entries.size),
                modifier = Modifier.widthIn(min = 104.dp),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = colors.primary,
                    activeContentColor = colors.onPrimary,
                    inactiveContainerColor = colors.surfaceContainerHigh,
                    inactiveContentColor = colors.onSurface,
                    activeBorderColor = colors.outline,
                    inactiveBorderColor = colors.outline,
                ),
                icon = { /* sin check al cambiar - la activa ya se distingue por color */ },
            ) {
                Text(
                    when (provider) {
                        // Every provider other than MODRINTH gets the CurseForge label, so a new
                        // enum entry would show as CurseForge until it gets its own branch.
                        ContentProvider.MODRINTH -> CurseForgeStrings.modrinth()
                        else -> CurseForgeStrings.curseforge()
                    },
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
