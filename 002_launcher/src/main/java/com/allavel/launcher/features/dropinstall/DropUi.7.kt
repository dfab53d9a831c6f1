package com.allavel.launcher.features.dropinstall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.features.hosting.mods.ServerModsStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.Selector

/** User choices made in the dialog. */
data class DropChoice(
    val checked: Set<Int>,
    val worlds: Map<Int, String>,
    val okShader: Boolean,
)

@Composable
internal fun DropInstallDialogContent(
    analysis: DropAnalysis?,
    error: UiText?,
    instances: List<Instance>,
    selectedInstance: Instance?,
    onInstance: (Instance) -> Unit,
    onDismiss: () -> Unit,
    onInstall: (DropChoice) -> Unit,
    withWorld: (DropItem, String) -> DropItem,
) {
    // Keyed on the analysis so a new drop starts from its own defaults.
    var checked by remember(analysis) {
        // With no analysis yet, nothing is checked.
        mutableStateOf(analysis?.items?.filter { it.defaultChecked }?.map { it.index }?.toSet() ?: emptySet())
    }
    /**
     * World choices are keyed by item index and are cleared whenever a new analysis arrives.
     */
    var worlds by remember(analysis) { mutableStateOf(emptyMap<Int, String>()) }
    /**
     * Iris starts checked whenever it has items to offer.
     */
    var irisChecked by remember(analysis) {
        mutableStateOf(analysis?.iris?.items?.isNotEmpty() == true)
    }

    /**
     * World overrides are applied on every recomposition from the stored choices, so the analysis
     * items themselves are never changed.
     */
    val items = analysis?.items.orEmpty().map { r ->
        worlds[r.index]?.let { withWorld(r, it) } ?: r
    }
    /**
     * Only installable items count, so an index left in checked for an item that cannot be
     * installed never adds to the count or the label.
     */
    val chosenItems = items.filter { it.index in checked && it.installable }
    /**
     * The label switches to the modpack import only when every chosen item is a modpack and Iris
     * is unchecked. Adding Iris or any other kind falls back to the counted install label.
     */
    val onlyModpack = chosenItems.isNotEmpty() && chosenItems.all { it.kind == DropKind.MODPACK } && !irisChecked
    /**
     * The Iris offer adds one to the count however many items it holds, dependencies included.
     * Example: two checked mods plus Iris with three items gives 3.
     */
    val installCount = chosenItems.size + if (irisChecked && analysis?.iris?.items?.isNotEmpty() == true) 1 else 0
    /**
     * A running server disables the confirm button and shows the stop-first banner, whatever is
     * checked.
     */
    val blocked = analysis?.serverRunning == true

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(DropInstallStrings.dialogTitle()) },
        text = {
            Column(
                Modifier.widthIn(min = 420.dp, max = 620.dp).heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Instance picker when there are instances; otherwise the fixed target name.
                when {
                    // The picker takes precedence, so the target name is shown only when there are
                    // no instances.
                    instances.isNotEmpty() -> Selector(
                        DropInstallStrings.installInto(), instances, selectedInstance,
                        { "${it.name} · ${it.minecraftVersion} ${it.loader.displayName}" },
                        onInstance,
                        Modifier.fillMaxWidth(),
                    )
                    analysis != null -> Text(
                        "${DropInstallStrings.installInto()}: ${analysis.targetName}",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                when {
                    // An error replaces both the spinner and the item list, even if an analysis is
                    // present.
                    error != null -> ErrorBanner(error.text())
                    analysis == null -> Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text(DropInstallStrings.checking(), style = MaterialTheme.typography.bodyMedium)
                    }
                    else -> {
                        if (blocked) ErrorBanner(ServerModsStrings.stopFirst())
                        // A failed lookup is shown as a note rather than an error, and the items
                        // are still listed below it.
                        analysis.lookupError?.let {
                            NoteLine(
                                Icons.Outlined.Info,
                                DropInstallStrings.lookupFailed(it.text()),
                            )
                        }
                        items.forEach { r ->
                            DropItemRow(
                                item = r,
                                checked = r.index in checked,
                                onCheck = {
                                    checked = if (it) checked + r.index else checked - r.index
                                },
                                onWorld = { world ->
                                    worlds = worlds + (r.index to world)
                                },
                            )
                        }
                        analysis.iris?.let { iris ->
                            if (iris.items.isNotEmpty()) {
                                CheckLine(
                                    checked = irisChecked,
                                    label = DropInstallStrings.irisOffer(iris.title),
                                    icon = Icons.Outlined.FileDownload,
                                    onChange = { irisChecked = it },
                                )
                                // Dependencies are installed along with Iris and cannot be
                                // unchecked separately. They are only listed here.
                                val deps = iris.items.filter { it.dependency }
                                if (deps.isNotEmpty()) {
                                    Text(
                                        DropInstallStrings.alsoInstalls(
                                            deps.joinToString { "${it.candidate.projectTitle} ${it.candidate.versionNumber}" },
                                        ),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(start = 48.dp),
                                    )
                                }
                            } else {
                                // No Iris items offered: show why, if known.
                                iris.error?.let {
                                    NoteLine(
                                        Icons.Outlined.Info,
                                        DropInstallStrings.irisFailed(it.text()),
                                    )
                                }
                            }
                        }
                        // Shown even when Iris is offered, since this checks only the dropped
                        // items.
                        if (items.none { it.installable }) {
                            NoteLine(Icons.Outlined.Info, DropInstallStrings.nothingToInstall())
                        }
                    }
                }
            }
        },
        confirmButton = {
            AccentButton(
                if (onlyModpack) DropInstallStrings.importModpack() else DropInstallStrings.install(installCount),
                onClick = { onInstall(DropChoice(checked, worlds, irisChecked)) },
                enabled = analysis != null && installCount > 0 && !blocked,
                icon = Icons.Outlined.FileDownload,
            )
        },
        dismissButton = { TextButton(onDismiss) { Text(Strings.cancel()) } },
    )
}
