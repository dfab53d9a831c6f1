package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.SystemUpdateAlt
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.features.discover.ui.Pill
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.features.safety.SourceBadge
import com.allavel.launcher.features.safety.SourceVerdict
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

/**
 * One card per content file. Identification comes from two optional sources: match is preferred
 * for the icon and version, cfMatch for the title.
 */
@Composable
private fun ContentRow(
    context: FeatureContext,
    instance: Instance,
    file: ContentFile,
    update: ContentUpdate?,
    busy: Boolean,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
    onChangeVersion: () -> Unit,
    onUpdate: (ContentUpdate) -> Unit,
    locked: Boolean,
    locksOn: Boolean,
    onLock: (Boolean) -> Unit,
    verdict: SourceVerdict?,
    modifier: Modifier = Modifier,
) {
    // Without a provider both lookups below are null, so the row falls back to the file's own name
    // and an unidentified badge.
    val content = LocalInstanceContent.current
    val match = content?.matchFor(file)
    val cfMatch = content?.cfMatchFor(file)
    val type = file.kind.type
    var menu by remember { mutableStateOf(false) }
    Card(modifier = modifier) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                Box(contentAlignment = Alignment.TopStart) {
                    // Uses the match icon first, then the CurseForge icon. The file type is passed
                    // along with the URL, which may be null when neither source has one.
                    ProjectIcon(match?.iconUrl ?: cfMatch?.iconUrl, 40.dp, file.kind.type)
                }
                Spacer(Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A blank CurseForge title counts as missing and falls back to
                        // displayName.
                        Text(
                            text = cfMatch?.title?.takeIf { it.isNotBlank() } ?: file.displayName,
                            style = MaterialTheme.typography.titleSmall,
                            color = if (file.enabled) MaterialTheme.colorScheme.onSurface
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // Lock badge next to the title while the file is locked and locks are in use.
                        if (locked && locksOn) {
                            Spacer(Modifier.width(6.dp))
                            Tooltip(ContentUpdateStrings.lockedHint()) {
                                Icon(
                                    Icons.Outlined.Lock,
                                    contentDescription = null,
                                    tint = MaterialTheme.colorScheme.primary,
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    }
                    // Blank version strings count as missing, so an empty match version falls
                    // through to the CurseForge one.
                    val version = (match?.versionNumber?.takeIf { it.isNotBlank() }
                        ?: cfMatch?.versionNumber?.takeIf { it.isNotBlank() })
                    // The size is only shown for files that were hashed.
                    val size = if (file.sha1 != null) Formatters.bytes(file.size) else null
                    // Nulls are dropped and distinct removes repeats. Version "2.1", base name
                    // "sodium" and size "1.2 MB" give "2.1  ·  sodium  ·  1.2 MB". If the version
                    // equals the base name, it appears only once.
                    val line = listOfNotNull(version, file.baseName, size).distinct().joinToString("  ·  ")
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (!compact) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            modifier = Modifier.padding(top = 2.dp),
                        ) {
                            // The first true branch wins. An unhashed file always gets the folder
                            // pill, even with a verdict. A verdict outranks the identification
                            // pills, and a file identified by match gets no pill here.
                            when {
                                file.sha1 == null ->
                                    Pill(DiscoverStrings.folderPack(), icon = Icons.Outlined.Folder)
                                verdict != null ->
                                    SourceBadge(verdict)
                                match == null && cfMatch != null ->
                                    Pill(CurseForgeStrings.fromCurseForge())
                                match == null ->
                                    Pill(DiscoverStrings.notIdentified())
                            }
                            // Independent of the badge above, so a disabled file can show two
                            // pills.
                            if (!file.enabled) Pill(DiscoverStrings.disabled())
                        }
                    }
                }
                // Update controls appear only when an update exists, and they are disabled while
                // busy, like the switch.
                if (update != null) {
                    if (compact) {
                        TooltipIconButton(
                            icon = Icons.Outlined.SystemUpdateAlt,
                            tooltip = DiscoverStrings.updateTo(update.latest.versionNumber),
                            onClick = { onUpdate(update) },
                            color = MaterialTheme.extended.accent,
                            enabled = !busy,
                        )
                    } else {
                        OutlinedButton(onClick = { onUpdate(update) }, enabled = !busy) {
                            contentRowButtonContent(update)
                        }
                    }
                    // The gap exists only alongside the update control.
                    Spacer(Modifier.width(8.dp))
                }
                Switch(file.enabled, onCheckedChange = onToggle, enabled = !busy)
                Box {
                    TooltipIconButton(Icons.Outlined.MoreVert, CommonStrings.more(), onClick = { menu = true })
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // The trailing lambda lets menu items close the menu after acting.
                        contentRowMenu(match, context, file, instance, type, cfMatch, busy, onChangeVersion, locksOn, onLock, locked, onDelete) { menu = false }
                    }
                }
            }
            // Changelog of the pending update, shown under the row while locks are in use.
            if (update != null && locksOn) {
                // A start of 64dp is 12 padding plus the 40dp icon plus the 12dp spacer, which
                // lines the changelog up with the text column.
                Column(modifier = Modifier.padding(start = 64.dp, end = 12.dp, bottom = 6.dp)) {
                    UpdateChangelogSection(context, instance, update)
                }
            }
    }
}
