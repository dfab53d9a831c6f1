package com.allavel.launcher.features.dropinstall

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.AutoAwesomePack
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.Selector
import com.allavel.launcher.ui.theme.focusRing

/** Contenido de una fila: casilla, icono, título y detalles, pill de estado,
 *  notas según estado y selector de mundo para data packs. */
@Composable
private fun dropItemRowContent(
    checked: Boolean,
    enabled: Boolean,
    onCheck: (Boolean) -> Unit,
    item: DropItem,
    colors: ColorScheme,
    status: String?,
    kindLabel: String,
    onWorld: (String) -> Unit,
) {
    Column(
        Modifier
            .padding(horizontal = 4.dp, vertical = 6.dp),
    ) {
        // The whole row is the toggle target with a checkbox role, so a tap anywhere on it flips
        // the selection. Its value is masked by `enabled`, so a disabled row never reports itself
        // as checked even when `checked` is true.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .focusRing()
                    .toggleable(
                        value = checked && enabled,
                        enabled = enabled,
                        role = Role.Checkbox,
                        onValueChange = onCheck,
                    )
                    .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `onCheckedChange` is null so the checkbox only draws the state and the row's
            // `toggleable` handles every click. Its `checked` uses the same mask as the row, so
            // the two always agree.
            Checkbox(checked = checked && enabled, onCheckedChange = null, enabled = enabled)
            Icon(
                iconOf(item),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint =
                    if (item.rejection != null) colors.error else colors.onSurfaceVariant,
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                val id = item.identified
                // Shows where a match was found. When nothing was identified, installable mods,
                // resource, shader and data packs say they come from a local file. Any other kind
                // shows nothing here.
                val enzoInfo =
                    when {
                        id != null ->
                            DropInstallStrings.foundOn(
                                id.ref.versionNumber.ifBlank { id.ref.title },
                                id.providerName(),
                            )
                        item.kind in
                            setOf(
                                DropKind.MOD,
                                DropKind.RESOURCE_PACK,
                                DropKind.SHADER_PACK,
                                DropKind.DATA_PACK,
                            ) && item.installable -> DropInstallStrings.localFile()
                        else -> null
                    }
                // Parts are joined with "  ·  " and null parts are dropped. The detected name is
                // left out when it equals the title, so the title is not repeated.
                Text(
                    listOfNotNull(
                        kindLabel,
                        enzoInfo,
                        item.detected.name.takeIf { it != item.title },
                    ).joinToString("  ·  "),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The destination line appears only for installable items with a non-blank target.
                if (item.installable && item.destination.isNotBlank()) {
                    Text(
                        "→ ${item.destination}",
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The pill appears only when a status text is given, and it takes the primary colour
            // only for INSTALLED items.
            status?.let { StatusPill(it, installed = item.status == ItemStatus.INSTALLED) }
        }
        // The 48dp start padding lines these notes up past the checkbox column instead of under
        // it.
        Column(
            Modifier.padding(start = 48.dp, end = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            item.rejection?.let { reason ->
                NoteLine(
                    Icons.Outlined.Block,
                    if (DropInstallStrings.reasonTakesDetail(reason)) {
                        // Reasons that take a detail get an empty string when the detected item
                        // has none.
                        DropInstallStrings.reason(reason)(item.detected.detail ?: "")
                    } else {
                        DropInstallStrings.reason(reason)()
                    },
                    error = true,
                )
            }
            // Warnings, notes, the modpack note and the dependency list appear only while the item
            // is READY. The rejection line above and the world selector below do not depend on
            // this status.
            if (item.status == ItemStatus.READY) {
                item.warnings.forEach { w ->
                    NoteLine(Icons.Outlined.WarningAmber, w.text(), warning = true)
                }
                // The hint is shown once, after all warnings, and only if there is at least one.
                if (item.warnings.isNotEmpty()) {
                    Text(
                        DropInstallStrings.warningsHint(),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                item.notes.forEach { n -> NoteLine(Icons.Outlined.Info, n.text()) }
                if (item.kind == DropKind.MODPACK) {
                    NoteLine(
                        Icons.Outlined.Info,
                        DropInstallStrings.modpackNote(),
                    )
                }
                if (item.dependencies.isNotEmpty()) {
                    NoteLine(
                        Icons.Outlined.FileDownload,
                        DropInstallStrings.alsoInstalls(
                            item.dependencies.joinToString {
                                "${it.candidate.projectTitle} ${it.candidate.versionNumber}"
                            },
                        ),
                    )
                }
            }
            // The world selector needs a data pack that has at least one world and no rejection.
            // The chosen name goes back through `onWorld`.
            if (item.kind == DropKind.DATA_PACK && item.worlds.isNotEmpty() && item.rejection == null) {
                Selector(
                    DropInstallStrings.kindWorld(),
                    item.worlds,
                    item.world,
                    label = { it },
                    onSelect = onWorld,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                )
            }
        }
    }
}

@Composable
private fun StatusPill(
    text: String,
    installed: Boolean,
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.extraSmall,
        color = colors.surfaceVariant,
        modifier = Modifier.semantics { contentDescription = text },
    ) {
        Text(
            text,
            color = if (installed) colors.primary else colors.onSurface,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        )
    }
}

@Composable
private fun NoteLine(
    icon: ImageVector,
    text: String,
    error: Boolean = false,
    warning: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint =
                when {
                    error -> colors.error
                    warning -> colors.primary
                    else -> colors.onSurfaceVariant
                },
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text,
            color =
                when {
                    error -> colors.error
                    warning -> colors.primary
                    else -> colors.onSurfaceVariant
                },
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

private fun iconOf(item: DropItem): ImageVector =
    when (item.kind) {
        DropKind.MOD -> Icons.Outlined.Extension
        DropKind.MODPACK -> Icons.Outlined.AutoAwesomePack
        DropKind.RESOURCE_PACK -> Icons.Outlined.Palette
        DropKind.SHADER_PACK -> Icons.Outlined.WbSunny
        // The icon tells installable data packs apart from non-installable ones.
        DropKind.DATA_PACK ->
            if (item.installable) {
                Icons.Outlined.Public
            } else {
                Icons.Outlined.Archive
            }
        DropKind.USER_CONTENT ->
            when (item.detected.format) {
                DropFormat.PNG -> Icons.Outlined.Image
                in DropFormat.ZIP_FORMATS -> Icons.Outlined.Archive
                else -> Icons.Outlined.Description
            }
    }

/** Nombre legible del proveedor enriquecido. */
private fun Identified.providerName(): String =
    when (source) {
        EnrichmentSource.IDENTIFIED_MODRINTH -> DropInstallStrings.providerModrinth()
        EnrichmentSource.IDENTIFIED_CURSEFORGE -> DropInstallStrings.providerCurseForge()
        EnrichmentSource.BUILTIN_KNOWLEDGE -> DropInstallStrings.builtinKnowledge()
        else -> ""
    }
