package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.curseforge.CfFile
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.core.curseforge.CurseForgeCompat
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.NewInstance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.Formatters

@Composable
internal fun ColumnScope.mapCardContent(
    mod: CfMod,
    onInstall: () -> Unit,
    versions: List<String>,
) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        ProjectIcon(mod.iconUrl, 56.dp, ProjectType.MOD)
        Spacer(Modifier.width(14.dp))
        // Weight gives the text whatever width is left, so the install button keeps its size while
        // long titles ellipsize.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                mod.name, style = MaterialTheme.typography.titleMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                mod.summary,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Null parts are dropped, so with no versions the card shows category and count only.
            // With category "Adventure" and versions 1.20.1, 1.19.4, 1.18.2 and 1.17, only the
            // first three versions are listed.
            val meta = listOfNotNull(
                mod.categories.firstOrNull()?.name,
                versions.take(3).joinToString(", ").takeIf { it.isNotEmpty() }
                    ?.let { MapStrings.madeFor(it) },
                Formatters.compactCount(mod.downloadCount),
            ).joinToString("  ·  ")
            Text(
                meta,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(10.dp))
        AccentButton(MapStrings.install(), onInstall, icon = Icons.Outlined.Download)
    }
}

private fun RowScope.openMapWebsite(onDismiss: () -> Unit, mod: CfMod) {
    // A failure to open the browser is swallowed, and the dialog is still dismissed.
    runCatching { DesktopIntegration.openUrl(CurseForgeCompat.websiteUrl(mod)) }
    onDismiss()
}

private fun RowScope.installMapInNewInstance(
    onDismiss: () -> Unit,
    services: AppServices,
    mod: CfMod,
    newVersion: String,
    maps: AdventureMaps,
    file: CfFile,
) {
    // Any failure from creating the instance or installing the map goes to the notifier. The
    // dialog closes either way.
    runCatching {
        // The instance name is capped at the first 48 characters of the map name.
        val created = services.instances.create(
            NewInstance(mod.name.take(48), newVersion),
        )
        maps.install(created.id, mod, file)
    }.onFailure { services.notifier.error(it.toUiText()) }
    onDismiss()
}

@Composable
private fun RowScope.createForVersionLabel(newVersion: String) {
    Text(MapStrings.createFor(newVersion))
}
