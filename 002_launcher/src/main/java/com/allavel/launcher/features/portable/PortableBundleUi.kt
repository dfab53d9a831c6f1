package com.allavel.launcher.features.portable

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SdStorage
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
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

/**
 * Diálogo de export del bundle portable: opcionales (mundos, Java), tamaño
 * estimado y, mientras corre, el progreso de la task.
 */
@Composable
fun ExportBundleDialog(context: FeatureContext, instance: Instance, onDismiss: () -> Unit) {
    val services = context.services
    val bundle = services.portableBundle
    var withWorlds by remember { mutableStateOf(false) }
    var withJava by remember { mutableStateOf(true) }
    // El plan se recalcula (IO) cada vez que cambian los checks.
    var plan by remember { mutableStateOf<BundlePlan?>(null) }
    LaunchedEffect(withWorlds, withJava) {
        // Clearing the plan first shows the measuring text and disables Export while the IO pass
        // runs. A change to either check restarts this effect and cancels the older pass, so an
        // outdated plan cannot overwrite the new one.
        plan = null
        plan = withContext(Dispatchers.IO) { planExportBundle(bundle, instance, withWorlds, withJava) }
    }
    // The task is keyed by instance id. While it exists, the dialog shows progress in place of the
    // options, and the confirm slot becomes Close.
    val task by rememberTask(services.tasks, PortableBundle.exportKey(instance.id))
    val pickTitle = BundleStrings.chooseFolder()
    AlertDialog(
        onDismissRequest = onDismiss,
        // Al cerrar con la task viva se cancela.
        dismissButton = {
            TextButton(onClick = {
                if (task != null) services.tasks.cancel(PortableBundle.exportKey(instance.id))
                onDismiss()
            }) { cancelLabel() }
        },
        confirmButton = {
            if (task != null) {
                // Close only hides the dialog and the export keeps running; the cancel button is
                // the one that stops it.
                TextButton(onClick = onDismiss) { closeLabel() }
            } else {
                // Enabled only once a plan exists and the instance is installed; a null plan also
                // leaves it disabled, because null == false is false.
                Button(
                    colors = accentButtonColors(),
                    enabled = plan?.notInstalled == false,
                    onClick = {
                        FilePickers.openFolder(pickTitle)?.let {
                            // A null picker result means no folder was chosen, so nothing is
                            // exported.
                            exportBundle(services, instance, it, withWorlds, withJava)
                        }
                    },
                ) { exportLabel() }
            }
        },
        icon = { dialogIcon() },
        title = { Text(BundleStrings.title(instance.name)) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 340.dp, max = 500.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A local copy is needed because task is a delegated property, which Kotlin will
                // not smart-cast after the null check.
                val t = task
                if (t != null) {
                    LabeledProgress(t.title.text(), t.fraction, stage = t.stage?.text())
                } else {
                    Text(
                        BundleStrings.body(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        BundleStrings.loaderNote(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    CheckRow(withWorlds, BundleStrings.withWorlds(), onChange = { withWorlds = it })
                    CheckRow(withJava, BundleStrings.withJava(), onChange = { withJava = it })
                    // Local copy of plan for the same smart-cast reason.
                    val p = plan
                    when {
                        p == null -> Text(
                            BundleStrings.measuring(),
                            style = MaterialTheme.typography.bodySmall,
                        )
                        p.notInstalled -> IconNote(
                            Icons.Outlined.SdStorage,
                            BundleStrings.playOnceFirst(),
                            tint = MaterialTheme.colorScheme.error,
                        )
                        else -> Text(
                            BundleStrings.size(Formatters.bytes(p.bytes), p.files, Formatters.bytes(p.javaBytes)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        },
    )
}

/**
 * Import a mano (solo con la beta PORTABLE_BUNDLE activa): se elige la carpeta,
 * se lee el bundle y, si es válido, se importa; si no, se notifica el error.
 * Con `compact` se muestra como ícono con tooltip.
 */
@Composable
fun ImportBundleButton(context: FeatureContext, compact: Boolean) {
    // With the beta off, nothing is rendered.
    if (!rememberBeta(BetaFeature.PORTABLE_BUNDLE)) return
    val services = context.services
    val pickTitle = BundleStrings.chooseBundle()
    fun pick() {
        // If the picker is dismissed, this returns without any notice.
        val folder = FilePickers.openFolder(pickTitle) ?: return
        // The read only validates the folder and its result is discarded. Any exception it throws
        // is reported through the notifier and stops the import from starting.
        runCatching { services.portableBundle.read(folder) }
            .onSuccess { importBundle(services, folder) }
            .onFailure { services.notifier.error(it.toUiText()) }
    }
    if (compact) {
        val label = BundleStrings.import()
        TooltipIconButton(Icons.Outlined.SdStorage, label, ::pick)
    } else {
        OutlinedButton(onClick = ::pick) { Text(BundleStrings.import()) }
    }
}
