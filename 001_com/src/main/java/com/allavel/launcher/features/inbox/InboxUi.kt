/*
 * Shows a notification bell with an unread badge, which opens a dropdown panel listing inbox
 * entries; none of it appears unless the notification-inbox beta flag is on. The entry list
 * combines the local inbox state with the item flows of every registered external source, and
 * InboxRules merges them. The bell and the panel read that single list. Each row is a one-off
 * Column item that opens the entry's target, marks it read locally and at its source, and offers
 * removal only for entries with a local id.
 */
package com.allavel.launcher.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FolderShared
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.inbox.ExternalInboxItem
import com.allavel.launcher.core.inbox.InboxCategory
import com.allavel.launcher.core.inbox.InboxEntry
import com.allavel.launcher.core.inbox.InboxRules
import com.allavel.launcher.core.inbox.InboxSource
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.DropdownMenu
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Notification inbox UI: the bell with its unread badge and the panel that lists the merged
 * local and external entries, opens their targets, marks them read and removes local ones.
 */
@Composable
fun InboxHost(context: FeatureContext) {
    // Runs the inbox sources once while the beta feature is enabled.
    if (!rememberBeta(BetaFeature.NOTIFICATION_INBOX)) return
    // The Unit key starts this once, when the host enters composition. If the flag turns off, the
    // early return removes the effect, and Compose cancels its coroutine.
    LaunchedEffect(Unit) { InboxSources.run(context.services) }
}

@Composable
fun InboxBell(context: FeatureContext, modifier: Modifier = Modifier) {
    if (!rememberBeta(BetaFeature.NOTIFICATION_INBOX)) return
    val entries = rememberInboxEntries(context)
    // The count drives the badge, the choice of icon and the label, so all three always agree.
    val unread = InboxRules.unreadEntries(entries)
    // This is local UI state, so the dropdown starts closed after each recomposition from scratch.
    var open by remember { mutableStateOf(false) }
    // The same label is used for the tooltip and the button's accessibility description.
    val label = if (unread > 0) InboxUiStrings.unread(unread) else InboxUiStrings.title()
    Box(modifier) {
        Tooltip(label) {
            IconButton(onClick = { open = true }, Modifier.semantics { contentDescription = label }) {
                BadgedBox(badge = {
                    if (unread > 0) Badge(containerColor = MaterialTheme.extended.accent,
                        contentColor = MaterialTheme.extended.onAccent) {
                        // The badge text is capped, so 150 unread shows "99+" while 42 shows "42".
                        Text(if (unread > 99) "99+" else unread.toString())
                    }
                }) {
                    Icon(if (unread > 0) Icons.Outlined.NotificationsActive else Icons.Outlined.Notifications, null)
                }
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false },
            modifier = Modifier.width(380.dp)) {
            // Passing the close action as onNavigate dismisses the menu before a target is opened.
            InboxPanel(context, entries) { open = false }
        }
    }
}

/** Reactively merge the local inbox with the items of every external source. */
@Composable
private fun rememberInboxEntries(context: FeatureContext): List<InboxEntry> {
    val inbox = context.services.inbox
    val file by inbox.state.collectAsState()
    val sources by inbox.sources.collectAsState()
    // Keyed on sources, the combined flow is rebuilt only when the set of sources changes. combine
    // waits until every source has emitted once, so external keeps its previous value, or the
    // initial empty list, until then. The flowOf branch gives an explicit empty emission, because
    // there is nothing to combine when there are no sources.
    val external by remember(sources) {
        if (sources.isEmpty()) flowOf(emptyList<Pair<InboxSource, List<ExternalInboxItem>>>())
        else combine(sources.map { s -> s.items.map { s to it } }) { it.toList() }
    }.collectAsState(emptyList())
    // The merge is redone only when the local file state or the external items change, not on
    // every recomposition.
    return remember(file, external) {
        InboxRules.merge(file.items, external)
    }
}

@Composable
private fun InboxPanel(context: FeatureContext, items: List<InboxEntry>, onNavigate: () -> Unit) {
    val inbox = context.services.inbox
    val scope = rememberCoroutineScope()

    // Marks the entry read locally and, for an external entry, at its source; failures there are ignored.
    fun markRead(entry: InboxEntry) {
        // An entry that exists only at an external source has no localId, so only the source-side
        // step applies to it.
        entry.localId?.let(inbox::markRead)
        // The source is looked up in the current sources value at click time. If it has been
        // removed since, no remote call is made.
        entry.external?.let { (sourceId, id) ->
            inbox.sources.value.firstOrNull { it.id == sourceId }?.let { s ->
                scope.launch { runCatching { s.markRead(listOf(id)) } }
            }
        }
    }

    Column {
        // Header + toolbar.
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(InboxUiStrings.title(), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            // The mark-all action is suspending, so it runs in the panel's coroutine scope. The
            // button only appears while at least one listed entry is unread.
            if (items.any { !it.read }) {
                TextButton(onClick = { scope.launch { markAllRead(inbox) } }) { Text(InboxUiStrings.markAllRead()) }
            }
            // Clear is offered only when at least one entry has a local id, because it acts on the
            // local inbox.
            if (items.any { it.localId != null }) {
                TextButton(onClick = { inbox.clear() }) { Text(InboxUiStrings.clear()) }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        if (items.isEmpty()) {
            Text(InboxUiStrings.empty(), Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        } else {
            // The list is capped at 460dp and scrolls inside the dropdown. Because it is a plain
            // Column, every entry is composed at once.
            Column(
                Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            ) {
                // Opening always marks the entry read, even when it has no target. Navigation
                // happens only if a target exists.
                items.forEach { item ->
                    val onOpen: () -> Unit = {
                        markRead(item)
                        item.target?.let { onNavigate(); InboxTargets.open(context, it) }
                    }
                    // External-only entries get a null remover, which makes InboxRow draw a spacer
                    // in place of the close button.
                    val onRemove: (() -> Unit)? = item.localId?.let { id ->
                        { inbox.remove(id) }
                    }
                    InboxRow(item, onOpen, onRemove)
                }
            }
        }
    }
}

@Composable
private fun InboxRow(item: InboxEntry, onOpen: () -> Unit, onRemove: (() -> Unit)?) {
    // The current language is passed to the relative-time formatter below, so timestamps follow
    // the UI language.
    val language = com.allavel.launcher.i18n.LocalLanguage.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen)
            .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(categoryIcon(item.category), null, Modifier.size(20.dp).padding(top = 2.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(item.title, style = MaterialTheme.typography.bodyMedium,
                maxLines = 3, overflow = TextOverflow.Ellipsis)
            item.detail?.let {
                Text(it, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // The time is relative to when the row was composed. It changes only when the row
            // recomposes.
            Text(Formatters.relativeTime(item.at, language),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // This 8dp accent dot is the per-row unread marker, matching the badge count on the bell.
        if (!item.read) {
            Box(Modifier.padding(start = 6.dp, top = 8.dp).size(8.dp)
                .background(MaterialTheme.extended.accent, CircleShape))
        }
        if (onRemove != null) {
            val remove = InboxUiStrings.remove()
            Tooltip(remove) {
                IconButton(onClick = onRemove, Modifier.size(32.dp).semantics { contentDescription = remove }) { Icon(Icons.Outlined.Close, null, Modifier.size(16.dp)) }
            }
        } else {
            // This spacer has the same 32dp width as the close button, so text columns line up
            // between removable and non-removable rows.
            Spacer(Modifier.width(32.dp))
        }
    }
}

/**
 * As an expression over the enum, this when must be exhaustive. Adding an InboxCategory value
 * fails compilation until it is given an icon here.
 */
private fun categoryIcon(category: InboxCategory): ImageVector =
    when (category) {
        InboxCategory.DOWNLOAD -> Icons.Outlined.Download
        InboxCategory.UPDATE -> Icons.Outlined.Update
        InboxCategory.FRIEND -> Icons.Outlined.Group
        InboxCategory.SHARED_INSTANCE -> Icons.Outlined.FolderShared
        InboxCategory.CLOUD -> Icons.Outlined.Cloud
        InboxCategory.WATCH -> Icons.Outlined.Visibility
        InboxCategory.LAUNCHER -> Icons.Outlined.Info
    }
