/*
 * Fetches and shows the per-version changelogs for pending content updates, and lets the user
 * review them before updating. UpdateReviewDialog builds one header per update and an
 * UpdateChangelogSection under it. That section gives LoadedChangelogs a key and a loader that
 * asks the content service. LoadedChangelogs runs the loader in produceState, where null means
 * loading and a Result means done, and passes successful lists to ChangelogEntries to render as
 * HTML or Markdown. Each section loads its own changelogs on its own.
 */
package com.allavel.launcher.features.discover.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ChangelogFormat
import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.VersionChangelog
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.AccentButton
import com.allavel.launcher.ui.components.AlertDialog
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.richtext.HtmlView
import com.allavel.launcher.ui.richtext.MarkdownView
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.CancellationException

/** Fetch the version-by-version notes covering an update. */
internal suspend fun loadUpdateChangelogs(
    context: FeatureContext,
    instance: Instance,
    update: ContentUpdate,
): List<VersionChangelog> = context.services.content.changelogs(instance, update)

/**
 * The changelogs [load] fetches, fetched again whenever [versionsKey] changes: a spinner while
 * loading, the error on failure, otherwise the entries.
 */
@Composable
fun LoadedChangelogs(
    versionsKey: Any?,
    load: suspend () -> List<VersionChangelog>,
    modifier: Modifier = Modifier,
) {
    // The key is versionsKey only, so a new load lambda on recomposition does not refetch. A key
    // change relaunches the producer but does not reset value, so the previous result stays on
    // screen until the new load sets one.
    val loaded by produceState<Result<List<VersionChangelog>>?>(null, versionsKey) {
        value = try {
            Result.success(load())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    // Copied to a local because a delegated property cannot be smart-cast in the branches below.
    val result = loaded
    when {
        result == null -> Row(modifier, verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(ContentUpdateStrings.loadingChanges(), style = MaterialTheme.typography.bodySmall)
        }
        // A failed Result always holds its exception, so the !! cannot throw here.
        result.isFailure -> ErrorBanner(result.exceptionOrNull()!!.toUiText().text(), modifier)
        else -> ChangelogEntries(result.getOrThrow(), modifier)
    }
}

/** One block per version: its number, then its notes (or "no changelog"). */
@Composable
fun ChangelogEntries(changelogs: List<VersionChangelog>, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty list shows one "no changelog" line and no version blocks.
        if (changelogs.isEmpty()) {
            Text(DiscoverStrings.noChangelog(), style = MaterialTheme.typography.bodySmall)
        }
        changelogs.forEach { c ->
            Text(c.versionNumber, style = MaterialTheme.typography.labelLarge)
            val text = c.text
            when {
                // Null or blank notes get the muted "no changelog" text instead of an empty
                // rich-text view.
                text.isNullOrBlank() ->
                    Text(
                        DiscoverStrings.noChangelog(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                // Only HTML goes to HtmlView. Every other format value falls through to Markdown.
                c.format == ChangelogFormat.HTML -> HtmlView(text, null)
                else -> MarkdownView(text)
            }
        }
    }
}

/** The changelogs between the installed file of [update] and its latest version. */
@Composable
internal fun UpdateChangelogSection(context: FeatureContext, instance: Instance, update: ContentUpdate) {
    Text(ContentUpdateStrings.changes(), style = MaterialTheme.typography.labelLarge)
    // A Pair compares by value, so the changelogs reload only when the file path or the latest
    // versionId changes. For example, moving from the pair (a.jar, v2) to (a.jar, v3) refetches.
    LoadedChangelogs(
        versionsKey = update.file.path to update.latest.versionId,
        load = { loadUpdateChangelogs(context, instance, update) },
    )
}

/** Review of pending [updates] with their changelogs before [onUpdate] applies them. */
@Composable
internal fun UpdateReviewDialog(
    context: FeatureContext,
    instance: Instance,
    updates: List<ContentUpdate>,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm calls onUpdate before onDismiss, so the updates start before the dialog asks to
    // close.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            AccentButton(
                text = DiscoverStrings.update(),
                onClick = {
                    onUpdate()
                    onDismiss()
                },
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsUpdateChangelogsKt.cancel) },
        icon = ComposableSingletonsUpdateChangelogsKt.updateIcon,
        title = { Text(ContentUpdateStrings.reviewTitle(updates.size)) },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 640.dp).heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Sorting on the lowercased name keeps case out of the order, and sortedBy is
                // stable for equal names. For the "from" version, the header uses the file's ref
                // for the latest provider and falls back to baseName when there is no such ref.
                updates.sortedBy { it.file.displayName.lowercase() }.forEach { u ->
                    Text(
                        u.file.displayName + "  " +
                            ContentUpdateStrings.fromTo(u.file.ref(u.latest.provider)?.versionNumber ?: u.file.baseName, u.latest.versionNumber),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Each update gets its own section, so each one loads, fails and shows a
                    // spinner on its own.
                    UpdateChangelogSection(context, instance, u)
                }
            }
        },
    )
}
