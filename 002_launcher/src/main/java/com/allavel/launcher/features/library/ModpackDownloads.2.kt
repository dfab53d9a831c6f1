/*
 * Shows progress for modpack installs that run on the background task hub, in three places: a full
 * card in the Library, a compact sidebar panel and a badge on an icon. Every view reads the same
 * filtered list from rememberModpackDownloads, so all three stay in step as tasks change. Percent
 * figures come from the ModpackDownloads helpers, while the bars use each task's raw fraction.
 * Cancelling takes two steps: the close button only records the chosen task, and the hub is asked
 * to cancel by key only after the user confirms in the dialog.
 */
package com.allavel.launcher.features.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.tasks.BackgroundTask
import com.allavel.launcher.core.tasks.BackgroundTasks
import com.allavel.launcher.features.modpacks.ModpacksStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.ConfirmDialog
import com.allavel.launcher.ui.components.SectionTitle
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

/**
 * Caps the rows in the sidebar panel. With 5 downloads, the first 3 get rows and the summary line
 * reports the other 2.
 */
private const val MAX_SIDEBAR_ROWS = 3

/**
 * Modpack downloads/installations tracked by the [BackgroundTasks] hub.
 *
 * Only tasks in the Modpacks-owned groups surface here; everything else is filtered
 * out by group. The sidebar panel and the badge both read this list.
 */
@Composable
fun BackgroundTasks.rememberModpackDownloads(): State<List<BackgroundTask>> {
    // Collects the hub's task map as Compose state, so this composable recomposes whenever the map
    // changes. The map is keyed by task key, as the cancel call below shows.
    val all by tasks.collectAsState()
    // Keyed on the hub, so a different hub instance gets a new derived state. Reading the
    // delegated map inside derivedStateOf makes the filter run again whenever the map changes. The
    // result keeps the map's value order, which sets the row order in the card and which three
    // rows the sidebar shows.
    return remember(this) {
        derivedStateOf { all.values.filter { it.group in ModpackDownloads.GROUPS } }
    }
}

/** The large downloads card listing every modpack install with its progress. */
@Composable
fun ModpackDownloadsCard(
    context: FeatureContext,
    tasks: List<BackgroundTask>,
    modifier: Modifier = Modifier,
) {
    // The install the user asked to stop, awaiting confirmation before it is cancelled.
    var confirm by remember { mutableStateOf<BackgroundTask?>(null) }

    Card(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.Download,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.extended.accent,
                )
                Spacer(Modifier.width(8.dp))
                SectionTitle(LibraryStrings.downloading())
            }
            // One row per task, in list order. A task that ModpackDownloads says cannot be
            // cancelled gets a null callback, so its row shows no close button. Clicking close
            // only stores the task in confirm and cancels nothing yet.
            tasks.forEach { task ->
                DownloadRow(
                    task = task,
                    onCancel = if (ModpackDownloads.cancellable(task)) {
                        { confirm = task }
                    } else {
                        null
                    },
                )
            }
        }
    }

    // The dialog sits outside the Card and appears only while a task is pending confirmation. It
    // cancels through the hub using the stored task's key, so it acts on whichever task was
    // clicked even if the list has changed since.
    confirm?.let { task ->
        ConfirmDialog(
            title = LibraryStrings.cancelInstallTitle(),
            body = LibraryStrings.cancelInstallBody(),
            confirmLabel = LibraryStrings.cancelInstall(),
            onConfirm = { context.services.tasks.cancel(task.key) },
            onDismiss = { confirm = null },
            destructive = true,
            dismissLabel = LibraryStrings.keepInstalling(),
        )
    }
}

/**
 * Lays out one install. The title and stage column takes weight 1f, so the percent and the close
 * button stay pinned to the right edge. The progress bar spans the full width underneath.
 */
@Composable
private fun DownloadRow(task: BackgroundTask, onCancel: (() -> Unit)?) {
    // A null percent hides the whole right-hand figure column, but the bar below is still drawn.
    val percent = ModpackDownloads.percent(task)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = task.title.text(),
                    style = MaterialTheme.typography.labelLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The current stage, or "preparing" when the task has not reported one.
                Text(
                    text = (task.stage ?: UiText.of(ModpacksStrings.preparing)).text(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (percent != null) {
                Column(horizontalAlignment = Alignment.End) {
                    Text("$percent%", style = MaterialTheme.typography.titleSmall)
                    // The remaining share is derived from the percent, so 37% shows 63 left.
                    Text(
                        LibraryStrings.percentLeft(100 - percent),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (onCancel != null) {
                Spacer(Modifier.width(4.dp))
                TooltipIconButton(
                    imageVector = Icons.Outlined.Close,
                    label = LibraryStrings.cancelInstall(),
                    onClick = onCancel,
                )
            }
        }
        // The bar is driven by the task's fraction, not by the rounded percent. A null fraction
        // gives an indeterminate bar even when a percent is shown.
        ProgressBar(
            fraction = task.fraction,
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp),
        )
    }
}

/** A determinate bar when the install reports a measure; indeterminate otherwise. */
@Composable
private fun ProgressBar(fraction: Float?, modifier: Modifier) {
    val color = MaterialTheme.extended.accent
    val track = MaterialTheme.colorScheme.surfaceContainerHighest
    // A null fraction means the install reports no measure, so the indicator runs in its
    // indeterminate animated form.
    if (fraction == null) {
        LinearProgressIndicator(modifier = modifier, color = color, trackColor = track)
    } else {
        // Out-of-range values are clamped before drawing: 1.2 draws as a full bar and -0.1 as an
        // empty one.
        LinearProgressIndicator(
            progress = { fraction.coerceIn(0f, 1f) },
            modifier = modifier,
            color = color,
            trackColor = track,
        )
    }
}

/**
 * The compact downloads panel for the sidebar. Clicking it opens the Library, where
 * the large [ModpackDownloadsCard] lists the full detail. At most [MAX_SIDEBAR_ROWS]
 * installs show directly; the rest are summarised in a single line with their count.
 */
@Composable
fun SidebarDownloads(context: FeatureContext) {
    // Collects its own filtered list. When nothing is installing, the early return means the
    // sidebar gets no panel and no spacing at all.
    val downloads by context.services.tasks.rememberModpackDownloads()
    if (downloads.isEmpty()) return

    // The whole panel is one click target that switches to the Library section, where the full
    // card shows every install.
    Surface(
        onClick = { context.navigator.selectSection(LibraryFeature.id) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainer,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Outlined.Download,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.extended.accent,
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    LibraryStrings.downloading(),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium,
                )
                // The header shows an overall figure across all listed downloads and hides it when
                // the helper returns null.
                ModpackDownloads.overallPercent(downloads)?.let { percent ->
                    Text("$percent%", style = MaterialTheme.typography.labelMedium)
                }
            }
            // Only the first MAX_SIDEBAR_ROWS tasks in list order get a title, percent and thin
            // bar. Any others are counted in the line below.
            downloads.take(MAX_SIDEBAR_ROWS).forEach { task ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            task.title.text(),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        ModpackDownloads.percent(task)?.let { percent ->
                            Text(
                                " $percent%",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    ProgressBar(
                        fraction = task.fraction,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp),
                    )
                }
            }
            // The summary line appears only when there are more tasks than rows. For example, 4
            // downloads show 3 rows plus a count of 1.
            if (downloads.size > MAX_SIDEBAR_ROWS) {
                Text(
                    LibraryStrings.moreDownloads(downloads.size - MAX_SIDEBAR_ROWS),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Wraps an icon with a progress badge while a modpack is downloading. Renders the
 * bare [icon] when nothing is in flight.
 */
@Composable
fun DownloadsBadge(context: FeatureContext, icon: @Composable () -> Unit) {
    // Uses the same filtered list as the sidebar, so the badge appears and disappears together
    // with the panel.
    val downloads by context.services.tasks.rememberModpackDownloads()
    // With no downloads the icon is drawn without a BadgedBox wrapper, so no empty badge is left
    // behind.
    if (downloads.isEmpty()) {
        icon()
        return
    }
    BadgedBox(
        badge = {
            Badge(
                containerColor = MaterialTheme.extended.accent,
                contentColor = MaterialTheme.extended.onAccent,
            ) {
                // Shows the overall percent when one can be computed, and an ellipsis otherwise,
                // so the badge is never blank while installs run.
                Text(ModpackDownloads.overallPercent(downloads)?.let { "$it%" } ?: "…")
            }
        },
    ) {
        icon()
    }
}
