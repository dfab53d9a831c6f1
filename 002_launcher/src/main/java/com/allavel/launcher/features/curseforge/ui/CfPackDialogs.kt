package com.allavel.launcher.features.curseforge.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.material.icons.outlined.Category
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.curseforge.pack.CfPackEntry
import com.allavel.launcher.features.curseforge.pack.ManualDownloadRequest
import com.allavel.launcher.features.curseforge.pack.ValidatedCfPack
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.IconNote
import com.allavel.launcher.ui.components.InfoRow
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Diálogos globales de CurseForge: confirmación de importación de un .zip local y descargas
 * manuales pendientes.
 */
@Composable
fun CurseForgeShellEffects(context: FeatureContext) {
    val cf = context.services.curseforge

    // Confirmación de un .zip local (con vista previa); se cierra limpiando pendingLocal.
    val pending by cf.pendingLocal.collectAsState()
    // The dialog exists only while pendingLocal holds a path; clearing it removes the dialog.
    pending?.let { path ->
        CfImportConfirmDialog(
            context = context,
            path = path,
            onDismiss = { cf.pendingLocal.value = null },
        )
    }

    // Descargas manuales pendientes: se muestra la primera.
    val manual by cf.manualRequests.collectAsState()
    // Only the first pending request is shown; later ones wait until the list changes.
    manual.firstOrNull()?.let { ManualDownloadsDialog(it) }
}

/**
 * Confirmación previa a importar un .zip de CurseForge. Valida el paquete en segundo plano y
 * muestra su resumen; "Instalar como instancia" lo instala y cierra el diálogo.
 */
@Composable
fun CfImportConfirmDialog(context: FeatureContext, path: Path, onDismiss: () -> Unit) {
    val cf = context.services.curseforge
    // Retry counter; each increment only serves to restart produceState.
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on path and reload, so a new file or a bump of reload cancels the running validation
    // and starts a new one.
    val preview by produceState<Result<ValidatedCfPack>?>(null, path, reload) {
        // Clearing to null first brings the spinner back on a retry, instead of leaving the
        // previous error on screen until validation finishes again.
        value = null
        value = runCatching { withContext(Dispatchers.IO) { validatePack(path) } }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(Icons.Outlined.Inventory2, contentDescription = null) },
        title = {
            Text(
                preview?.getOrNull()?.name ?: CurseForgeStrings.importCfTitle(),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        text = {
            Column(
                Modifier.widthIn(min = 340.dp, max = 480.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                when (val result = preview) {
                    null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            strokeWidth = 2.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(ModpacksStrings.readingPack())
                    }

                    else -> if (result.isFailure) {
                        // Never null here, because isFailure was checked just above.
                        val error = toUiText(result.exceptionOrNull()!!)
                        ErrorBanner(
                            error.text(),
                            onRetry = { reload++ },
                        )
                    } else {
                        // Cannot throw, since the failure branch has already been handled.
                        val pack = result.getOrThrow()
                        InfoRow(
                            Icons.Outlined.Sell,
                            ModpacksStrings.packVersion(),
                            pack.manifest.version.ifBlank { "—" },
                        )
                        pack.manifest.author?.takeIf { it.isNotBlank() }?.let {
                            InfoRow(Icons.Outlined.Person, CurseForgeStrings.packAuthor(), it)
                        }
                        InfoRow(Icons.Outlined.Category, ModpacksStrings.minecraft(), pack.minecraftVersion)
                        InfoRow(
                            Icons.Outlined.Inventory2,
                            ModpacksStrings.loader(),
                            listOfNotNull(pack.loader.displayName, pack.loaderVersion).joinToString(" "),
                        )
                        InfoRow(Icons.Outlined.Description, ModpacksStrings.files(), pack.files.size.toString())
                        IconNote(
                            icon = Icons.Outlined.VerifiedUser,
                            text = CurseForgeStrings.filesFromCurseForge(pack.files.size),
                            tint = MaterialTheme.extended.accent,
                        )
                        // Counts files not marked required; the note is omitted when there are
                        // none.
                        val optional = pack.files.count { !it.required }
                        if (optional > 0) {
                            Text(
                                text = CurseForgeStrings.optionalFiles(optional),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            AccentButton(
                text = ModpacksStrings.installAsInstance(),
                icon = Icons.Outlined.Download,
                enabled = preview?.isSuccess == true,
                onClick = {
                    cf.installLocal(path)
                    onDismiss()
                },
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(Strings.cancel()) }
        },
    )
}

/**
 * Blocking dialog for files that must be downloaded by hand. It lists each entry with its status
 * and lets the user add a local jar or zip, check again, or skip optional entries. Continue stays
 * disabled until request.ready is true.
 */
@Composable
fun ManualDownloadsDialog(request: ManualDownloadRequest) {
    val scope = rememberCoroutineScope()
    // Resolved during composition so the click handler below gets plain text.
    val chooseTitle = CurseForgeStrings.chooseFileTitle()
    AlertDialog(
        onDismissRequest = {},
        icon = { Icon(Icons.Outlined.Download, contentDescription = null) },
        title = {},
        text = {
            Column(
                Modifier.widthIn(min = 380.dp, max = 620.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    CurseForgeStrings.manualFor(request.packName),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    CurseForgeStrings.manualBody(),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Lista desplazable con altura máxima de 320.dp.
                Column(
                    Modifier
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    request.entries.forEachIndexed { index, entry ->
                        if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        ManualRow(request, entry)
                    }
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // When openFile returns null no import is launched.
                    FilledTonalButton(onClick = {
                        FilePickers.openFile(chooseTitle, setOf("jar", "zip"))?.let { path ->
                            scope.launch { importManualFile(request, path) }
                        }
                    }) { Text(CurseForgeStrings.addFile()) }
                    // Runs in the composition's scope, so it is cancelled if the dialog leaves the
                    // composition.
                    OutlinedButton(onClick = { scope.launch { recheckManualRequest(request) } }) {
                        Text(CurseForgeStrings.recheck())
                    }
                }
                request.message?.let {
                    Text(
                        text = it.text(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Shown only while required files are still missing.
                if (request.missingRequired > 0) {
                    Text(
                        text = CurseForgeStrings.remainingRequired(request.missingRequired),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            AccentButton(
                text = CurseForgeStrings.continueInstall(),
                icon = Icons.Outlined.Download,
                enabled = request.ready,
                onClick = { request.complete() },
            )
        },
        dismissButton = {
            TextButton(onClick = { request.cancel() }) { Text(Strings.cancel()) }
        },
    )
}

/**
 * One entry of the manual list. Its status is found when its file id is in provided, skipped when
 * the skipped map holds true for it, and waiting otherwise.
 */
@Composable
private fun ManualRow(request: ManualDownloadRequest, entry: CfPackEntry) {
    val id = entry.file.id
    val provided = id in request.provided
    // An id missing from the map counts as not skipped, because null == true is false.
    val skipped = request.skipped[id] == true
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Provided wins over skipped, so an entry skipped and later supplied shows as found.
        val icon = when {
            provided -> Icons.Outlined.CheckCircle
            skipped -> Icons.Outlined.RemoveCircleOutline
            else -> Icons.Outlined.HourglassEmpty
        }
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = when {
                provided -> MaterialTheme.extended.accent
                else -> MaterialTheme.colorScheme.onSurfaceVariant
            },
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(entry.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val status = when {
                provided -> CurseForgeStrings.found()
                skipped -> CurseForgeStrings.skipped()
                else -> CurseForgeStrings.waiting()
            }
            val kind = if (entry.manifest.required) CurseForgeStrings.required() else CurseForgeStrings.optional()
            Text(
                "${entry.file.fileName}  ·  $kind  ·  $status",
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Only optional entries that are still missing can be skipped or included again; required
        // ones always wait for a file.
        if (!provided && !entry.manifest.required) {
            TextButton(onClick = { request.setSkipped(id, !skipped) }) {
                Text(if (skipped) CurseForgeStrings.include() else CurseForgeStrings.skip())
            }
        }
        // The website link is hidden once the file has been provided.
        if (!provided) {
            TextButton(onClick = { DesktopIntegration.openUrl(entry.websiteUrl) }) {
                Text(CurseForgeStrings.open())
            }
        }
    }
}
