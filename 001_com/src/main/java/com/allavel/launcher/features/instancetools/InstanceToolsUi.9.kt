package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.TooltipIconButton

// Body of the template manager dialog: one row per template with rename and delete actions.
@Composable
private fun ManageTemplatesDialogContent(
    state: State<TemplatesFile>,
    renaming: MutableState<InstanceTemplate?>,
    deleting: MutableState<InstanceTemplate?>,
) {
    Column(
        modifier = Modifier.widthIn(340.dp, 520.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // With no templates, forEach draws nothing, so this hint is the whole body.
        if (state.value.templates.isEmpty()) {
            Text(
                InstanceToolsStrings.noTemplates(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Reading state.value here recomposes the list whenever the templates file changes.
        state.value.templates.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the text column the remaining width, so the two buttons keep
                // their place at the row's end however long the name is.
                Column(Modifier.weight(1f)) {
                    Text(
                        t.name,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The summary joins version and loader display name with one space and passes
                    // the item count separately.
                    Text(
                        InstanceToolsStrings.templateSummary(
                            t.minecraftVersion + " " + t.loader.displayName,
                            t.items.size,
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The buttons never change the templates list. They only record which template is
                // targeted, and whatever reads renaming and deleting decides what follows.
                TooltipIconButton(
                    Icons.Outlined.Edit,
                    CommonStrings.rename(),
                    { renaming.value = t },
                )
                TooltipIconButton(
                    Icons.Outlined.DeleteOutline,
                    CommonStrings.delete(),
                    { deleting.value = t },
                )
            }
        }
    }
}
