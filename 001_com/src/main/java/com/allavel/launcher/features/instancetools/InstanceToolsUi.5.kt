package com.allavel.launcher.features.instancetools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.components.SettingSwitch
import com.allavel.launcher.ui.shell.FeatureContext

/** Create-instance option toggles. */

@Composable
fun CreateInstanceOptions(
    context: FeatureContext,
    value: InstanceCreateOptions,
    onChange: (InstanceCreateOptions) -> Unit,
) {
    val tools = getInstanceTools(context.services)
    // Both switches stay disabled unless the tools report game launch capability.
    val hasInternet = tools.hasGameLaunchCapability
    // Only the two instance-tool features are offered here; every other field
    // of InstanceCreateOptions passes through unchanged.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        SettingSwitch(
            label = InstanceToolsStrings.enablePlaytime(),
            checked = value.enablePlaytime,
            onCheckedChange = { onChange(value.copy(enablePlaytime = it)) },
            description = InstanceToolsStrings.enablePlaytimeDesc(),
            enabled = hasInternet,
        )
        SettingSwitch(
            label = InstanceToolsStrings.enableGoalTracker(),
            checked = value.enableGoalTracker,
            onCheckedChange = { onChange(value.copy(enableGoalTracker = it)) },
            description = InstanceToolsStrings.enableGoalTrackerDesc(),
            enabled = hasInternet,
        )
    }
}

/**
 * Template picker: choose a template to apply (or none), and open the
 * template manage dialog.
 */
@Composable
fun TemplateSelector(
    context: FeatureContext,
    selectedId: String?,
    onSelect: (InstanceTemplate?) -> Unit,
) {
    val tools = getInstanceTools(context.services)
    val state by tools.templates.state.collectAsState()
    var managing by remember { mutableStateOf(false) }

    val none = InstanceToolsStrings.noTemplate()
    // The leading null entry stands for "no template" and is labelled with the none string.
    val options = listOf<InstanceTemplate?>(null) + state.templates

    // Runs again whenever the template list or the id changes, so the caller always holds the
    // current template object. If the id no longer matches any template, for example after one is
    // deleted in the dialog, onSelect(null) clears the choice. A null id sends nothing.
    LaunchedEffect(state, selectedId) {
        selectedId?.let { onSelect(state.templates.firstOrNull { t -> t.id == it }) }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // With a null id the null entry matches, since null?.id equals null, so the selector shows
        // the none label.
        Selector<InstanceTemplate?>(
            label = InstanceToolsStrings.fromTemplate(),
            options = options,
            selected = options.firstOrNull { it?.id == selectedId },
            optionLabel = { it?.name ?: none },
            onSelected = { onSelect(it) },
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        TextButton(onClick = { managing = true }) { }
    }

    // The dialog stays open until its onDismiss resets managing.
    if (managing) {
        ManageTemplatesDialog(context = context, onDismiss = { managing = false })
    }
}
