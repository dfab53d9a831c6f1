/*
 * Two layout pieces for settings pages. SettingsCard wraps a page's controls in a full-width card
 * that opens with an icon-and-title header. LabeledRow lays out one line inside such a card, with
 * text on the left and a control on the right. Callers such as the mod watch section put
 * LabeledRows in a card's content lambda. That lambda runs inside the card's Column, so the 14dp
 * gap separates the header and each row.
 */
package com.allavel.launcher.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * One card of the settings screen (and of the pages opened from it): an icon and a title
 * above the card's own rows.
 */
@Composable
fun SettingsCard(
    title: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is appended after the caller's modifier, so the card fills the available width
    // whatever modifier is passed.
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        // The 14dp spacing applies between the header row and each child that content emits, not
        // only between rows.
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative (no content description); the title next to it carries
                // the meaning.
                Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Text(title, style = MaterialTheme.typography.titleMedium)
            }
            // content runs in this Column's ColumnScope, so its children can use column modifiers
            // such as weight or align.
            content()
        }
    }
}

/**
 * A settings row: [title] and an optional [description] on the left, the control
 * ([content]: a switch, buttons…) on the right.
 */
@Composable
fun LabeledRow(
    title: String,
    description: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // As in SettingsCard, fillMaxWidth is added after the caller's modifier, so every row spans
    // the card.
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text column all the width the control leaves, so long text wraps
        // and never pushes the control out.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // With a null description, only the title line is drawn.
            description?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // The 12dp gap is always added, even when content draws nothing.
        Spacer(Modifier.width(12.dp))
        content()
    }
}
