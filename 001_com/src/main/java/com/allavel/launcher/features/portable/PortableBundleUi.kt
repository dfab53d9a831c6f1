/*
 * Provides the portable-bundle export dialog and the import entry point. The export dialog keeps
 * its two option flags in Compose state, and each change re-runs a size plan on the IO dispatcher.
 * The plan's result decides whether the Export button is enabled. Once an export task exists for
 * the instance, the dialog swaps its options for a progress bar, and Cancel also cancels that task
 * by the same key. Import first reads the chosen folder and only on success passes it on,
 * otherwise reporting the error through the notifier.
 */
package com.allavel.launcher.features.portable

import com.allavel.launcher.i18n.CommonStrings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SdStorage
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CheckRow
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.LabeledProgress
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.accentButtonColors
import com.allavel.launcher.ui.components.rememberTask
import com.allavel.launcher.ui.shell.FeatureContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Confirms an export of the instance, optionally with worlds and Java, into a chosen folder. */
@Composable
fun ExportBundleDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    val bundle = services.portableBundle
    var withWorlds by remember { mutableStateOf(false) }
    var withJava by remember { mutableStateOf(true) }
    var plan by remember { mutableStateOf<BundlePlan?>(null) }
    // The task is observed under the export key for this instance, the same key Cancel passes to
    // tasks.cancel. Null means no such task is running, which decides between the options view and
    // the progress view below.
    val task by services.tasks.rememberTask(PortableBundle.exportKey(instance.id))
    val pickTitle = BundleStrings.chooseFolder()

    // Keyed on both flags, so toggling either one restarts the measurement. Clearing plan first
    // shows the measuring text and disables Export, so a size from the previous options can never
    // be confirmed. If the plan call throws, getOrNull yields null and the dialog stays in that
    // measuring state with Export disabled.
    LaunchedEffect(withWorlds, withJava) {
        plan = null
        plan = withContext(Dispatchers.IO) {
            runCatching { bundle.plan(instance.id, withWorlds, withJava) }.getOrNull()
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.SdStorage, null) },
        title = { Text(BundleStrings.title(instance.name)) },
        text = {
            Column(Modifier.widthIn(min = 340.dp, max = 500.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While a task exists, progress replaces the checkboxes, so the options cannot
                // change during an export.
                task?.let { state ->
                    LabeledProgress(state.title.text(), state.fraction, stage = state.stage?.let { it.text() })
                } ?: run {
                    Text(BundleStrings.body(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                    Text(BundleStrings.loaderNote(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    CheckRow(withWorlds, BundleStrings.withWorlds()) { withWorlds = it }
                    CheckRow(withJava, BundleStrings.withJava()) { withJava = it }
                    val p = plan
                    // The three cases: no plan yet, an instance that is not installed, or a
                    // measured plan. Only the last one enables Export below.
                    when {
                        p == null -> Text(BundleStrings.measuring(), style = MaterialTheme.typography.bodySmall)
                        // The not-installed case has its own error note. The enabled check on the
                        // Export button excludes this case too.
                        p.notInstalled -> IconNote(Icons.Outlined.SdStorage, BundleStrings.playOnceFirst(), tint = MaterialTheme.colorScheme.error)
                        else -> Text(
                            BundleStrings.size(Formatters.bytes(p.bytes), p.files, Formatters.bytes(p.javaBytes)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
        confirmButton = {
            if (task == null) {
                val colors = accentButtonColors()
                val p = plan
                // The flags passed to exportBundle are the current ones, so they match the plan
                // that enabled the button. If the folder picker returns null, for example when the
                // user closes it, nothing is started.
                Button(
                    onClick = {
                        FilePickers.openFolder(pickTitle)?.let { services.exportBundle(instance, it, withWorlds, withJava) }
                    },
                    enabled = p != null && !p.notInstalled,
                    colors = colors,
                ) { Text(BundleStrings.export()) }
            } else TextButton(onClick = onDismiss) { Text(CommonStrings.close()) }
        },
        dismissButton = {
            TextButton(onClick = {
                if (task != null) services.tasks.cancel(PortableBundle.exportKey(instance.id))
                onDismiss()
            }) { Text(CommonStrings.cancel()) }
        },
    )
}

/** Picks a bundle folder and hands it to import; shown only when the portable bundle beta is on. */
@Composable
fun ImportBundleButton(context: FeatureContext, compact: Boolean) {
    // Returns before anything is composed, so when the beta is off nothing is shown at all.
    if (!rememberBeta(BetaFeature.PORTABLE_BUNDLE)) return
    val services = context.services
    val pickTitle = BundleStrings.chooseBundle()
    // Both layouts call pickBundle with the same title. Compact mode only trades the labelled
    // button for an icon with a tooltip.
    if (compact) {
        TooltipIconButton(Icons.Outlined.SdStorage, BundleStrings.import(), { pickBundle(pickTitle, services) })
    } else {
        OutlinedButton(onClick = { pickBundle(pickTitle, services) }) {
            Icon(Icons.Outlined.SdStorage, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(BundleStrings.import())
        }
    }
}

/**
 * The bundle returned by read is discarded, because reading only serves as a check before
 * importBundle is called with the same folder.
 */
private fun pickBundle(pickTitle: String, services: AppServices) {
    // A null from the picker means no folder was chosen, so the function returns without reading
    // or reporting anything.
    val folder = FilePickers.openFolder(pickTitle) ?: return
    // Read first so an invalid folder fails with the reader's own message.
    runCatching { services.portableBundle.read(folder) }.onSuccess { services.importBundle(folder) }
        .onFailure { services.notifier.error(it.toUiText()) }
}
