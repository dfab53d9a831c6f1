package com.allavel.launcher.features.friends

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.friends.SocialStrings as S
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shared "Showcase contents" switches.
 */
@Composable
fun ShowcaseCard(
    context: FeatureContext,
    friends: FriendsService,
    me: FriendsMe,
    modifier: Modifier = Modifier,
) {
    val p = me.privacy
    val scope = rememberCoroutineScope()
    val services = context.services
    val casMeta = LocalCasMeta.current
    val casActions = context.LocalCasActions<CasMeta>()
    // Rebuilt only when the action factory or the scope and blob origin change, so recomposition
    // keeps handing the picker the same actions.
    val actions = remember(casActions, casMeta.scope, casMeta.bloborigin) {
        casActions(casMeta.scope, casMeta.bloborigin)
    }
    var picking by remember { mutableStateOf(false) }

    // Stores one showcase privacy flag, addressed by its server key.
    fun set(key: String, value: Boolean): Job = scope.launch {
        friends.setPrivacy(p, key, value, services)
    }

    Card(modifier) {
        Text(S.showcaseTitle(), style = MaterialTheme.typography.titleSmall)
        Text(
            S.showcaseHint(), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Bio visibility uses its own setter rather than the key-based set, so it has no server
        // key here.
        SwitchRow(S.showBio(), null, p.showBio) { v ->
            scope.launch { friends.setShowBio(v) }
        }
        SwitchRow(S.showInstances(), S.showInstancesHint(), p.showInstances) { v ->
            set("show_instances", v)
        }
        // Names and the picker button appear only while instances are shown; turning the flag off
        // keeps the saved selection.
        if (p.showInstances) {
            // Joined with the default ", " separator, so an empty showcase gives an empty string
            // and no text row.
            val names = me.showcase.instances.joinToString { it.name }
            if (names.isNotEmpty()) {
                Text(
                    names, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            OutlinedButton(onClick = { picking = true }) { Text(S.pickInstances()) }
        }
        SwitchRow(S.showServersPlayed(), S.showServersPlayedHint(), p.showServersPlayed) { v ->
            set("show_servers_played", v)
        }
        SwitchRow(S.showPlaytime(), S.showPlaytimeHint(), p.showPlaytime) { v ->
            set("show_playtime", v)
        }
        // Pushes the showcase right away instead of waiting for the next sync.
        if (p.showInstances || p.showServersPlayed || p.showPlaytime) {
            TextButton(onClick = { scope.launch { pushShowcase(services) } }) { Text(S.syncShowcase()) }
        }
    }

    if (picking) {
        context.CasInstancePicker(
            actions = actions,
            selected = me.showcase.instances.map { InstanceRef(it.instanceId, it.name) },
            max = 3,
            onDone = { ids ->
                services.settings.update { it.copy(showcaseInstanceIds = ids) }
                scope.launch { pushShowcase(services) }
            },
            onCancel = { picking = false },
        )
    }
}

/**
 * Picks up to three favourite friends.
 */
@Composable
private fun PickFavouritesDialog(
    allFriends: List<Friend>,
    chosen0: List<String>,
    services: AppServices,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    // Keyed on nothing, so later changes to chosen0 are ignored while the dialog stays open;
    // take(3) trims any oversized starting list.
    var chosen by remember { mutableStateOf(chosen0.take(3)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSave(chosen); onDismiss() }) { SaveChanges() }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Cancel() }
        },
        title = { Text(S.pickFavourites()) },
        text = {
            Column(Modifier.fillMaxWidth()) {
                allFriends.forEach { f ->
                    val sel = f.uid in chosen
                    Row(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // Unticking always works; ticking adds only under three, so a
                                // fourth tap leaves the list unchanged.
                                chosen = when {
                                    sel -> chosen - f.uid
                                    chosen.size < 3 -> chosen + f.uid
                                    else -> chosen
                                }
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Avatar(f.avatar, services, size = 32.dp)
                        Text(f.displayName, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        // No checkbox handler, so the row's click is the single place that toggles
                        // selection.
                        Checkbox(checked = sel, onCheckedChange = null)
                    }
                }
            }
        },
    )
}

/**
 * True when any error in the cause chain is a [ShareLinkException].
 */
private fun Throwable.isShareProblem(): Boolean {
    var t: Throwable? = this
    // Checks this throwable, then each cause in turn, until the chain ends with a null cause.
    while (t != null) {
        if (t is com.allavel.launcher.core.ShareLinkException) return true
        t = t.cause
    }
    return false
}

/** Waits three seconds, then refreshes the state unless the undo was used. */
private suspend fun clearAfterUndo(state: FriendsState, services: AppServices) {
    // If the coroutine is cancelled during this wait, the refresh never runs.
    kotlinx.coroutines.delay(3000)
    if (!state.undoSpent) state.refresh(services)
}
