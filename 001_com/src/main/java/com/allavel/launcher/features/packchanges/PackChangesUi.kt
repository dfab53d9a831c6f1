/*
 * Shows a card with an instance's recorded pack change summary, hidden unless the
 * PACK_UPDATE_SUMMARY beta feature is on. PackChangesCard reads the summary from
 * PackChangeRecorder on the IO dispatcher and reads it again whenever the recorder's revision flow
 * emits or the instance changes. Nothing renders until a non-null, undismissed summary arrives.
 * The summary's updated, added and removed lists each go to Group, which caps the rows at SHOWN
 * until the user expands it.
 */
package com.allavel.launcher.features.packchanges

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ListAlt
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Number of items listed per group before "show all" is offered.
private const val SHOWN = 6

@Composable
fun PackChangesCard(context: FeatureContext, instance: Instance) {
    // Returning before any state is created means a disabled feature skips the recorder lookup and
    // the disk read entirely.
    if (!rememberBeta(BetaFeature.PACK_UPDATE_SUMMARY)) return
    val recorder = PackChangeRecorder.of(context.services)
    val revision by recorder.revision.collectAsState()
    // Keying on instance.id and revision restarts the producer when either changes, so a revision
    // bump from the recorder triggers a fresh read. The initial null keeps the card hidden while
    // the read runs.
    val summary by produceState<PackChangeSummary?>(initialValue = null, instance.id, revision) {
        value = withContext(Dispatchers.IO) { recorder.read(instance.id) }
    }
    // A null result, from the pending first read or from recorder.read itself, renders nothing.
    val item = summary ?: return
    if (item.dismissed) return
    val language = LocalLanguage.current
    Card(
        modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.ListAlt, null, Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // Only the versions that are present are joined, so "1.2" and "1.3" give "1.2
                    // → 1.3", a single known version stands alone, and with neither the title ends
                    // in ": ".
                    Text(
                        "${PackChangeStrings.title()}: ${listOfNotNull(item.fromVersion, item.toVersion).joinToString(" → ")}",
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        "${PackChangeStrings.counts(item.added.size, item.removed.size, item.updated.size)}  ·  ${Formatters.relativeTime(item.at, language)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The dismiss click only tells the recorder. The card disappears once a later read
                // returns a summary with dismissed set.
                TooltipIconButton(Icons.Outlined.Close, PackChangeStrings.dismiss()) { recorder.dismiss(instance.id) }
            }
            if (item.isEmpty) {
                Text(
                    PackChangeStrings.nothing(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The groups always render in this order, and Group draws nothing for an empty list.
            Group(PackChangeStrings.updated, item.updated)
            Group(PackChangeStrings.added, item.added)
            Group(PackChangeStrings.removed, item.removed)
        }
    }
}

@Composable
private fun Group(title: Tr, items: List<ChangedItem>) {
    if (items.isEmpty()) return
    // Keyed on items, so the expanded flag resets to collapsed whenever a different list (by
    // equality) is passed in.
    var all by remember(items) { mutableStateOf(false) }
    Text(
        "${title()} (${items.size})",
        modifier = Modifier.padding(top = 4.dp),
        style = MaterialTheme.typography.labelLarge,
    )
    // With 10 items and SHOWN = 6, the first six rows show, followed by a "show all" button for
    // 10.
    val visible = if (all) items else items.take(SHOWN)
    visible.forEach { item ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                buildString {
                    append(item.title)
                    // Both versions give "from → to", and only a target version gives just that
                    // version. A lone fromVersion adds nothing.
                    if (item.fromVersion != null && item.toVersion != null) {
                        append("  ·  ${item.fromVersion} → ${item.toVersion}")
                    } else if (item.toVersion != null) append("  ·  ${item.toVersion}")
                },
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            item.changelogUrl?.let { url ->
                TextButton(onClick = { runCatching { DesktopIntegration.openUrl(url) } }) {
                    Text(PackChangeStrings.changelog())
                }
            }
        }
    }
    // Once expanded the button goes away, and the list offers no way to collapse again.
    if (!all && items.size > SHOWN) {
        TextButton(onClick = { all = true }) { Text(PackChangeStrings.showAll(items.size)) }
    }
}
