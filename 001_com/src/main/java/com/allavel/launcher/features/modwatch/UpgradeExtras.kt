/*
 * Builds the Compose controls that the upgrade section shows for mods that have no version for the
 * target Minecraft version: a bulk watch button, one row per missing mod, a per-mod watch toggle
 * and a list of alternatives. Each control first finds where the mod came from with source(),
 * which checks ContentProvider.entries in order and takes the first provider that has a reference
 * for the file. Watch status comes from ModWatches.state and is matched with
 * ModWatchRules.sameTarget on provider, project id, Minecraft version and loader, so the bulk
 * button and each toggle use the same test for "already watched". A chosen alternative is stored
 * in replacements.picks under the file's lock key, and MissingItemRow reads that entry to show the
 * pick and to hide the alternatives.
 */
package com.allavel.launcher.features.modwatch

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.testlab.upgrade.MissingReason
import com.allavel.launcher.features.testlab.upgrade.UpgradeCheck
import com.allavel.launcher.features.testlab.upgrade.UpgradeItem
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.extended

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/** Premier fournisseur qui référence le fichier : (fournisseur, id projet), ou null. */
fun UpgradeItem.source(): Pair<ContentProvider, String>? =
    ContentProvider.entries.firstNotNullOfOrNull { p -> file.ref(p)?.let { p to it.projectId } }

/** Bouton « tout surveiller » de la section upgrade — n'apparaît qu'avec ≥ 2 mods surveillables
 * non encore surveillés. Un appel par mod (pas un lot). */
@Composable
fun WatchAllButton(context: FeatureContext, instance: Instance, check: UpgradeCheck) {
    // When the mod-watch beta is off, the function returns before any watch state is read, so
    // nothing is drawn.
    if (!rememberBeta(BetaFeature.MOD_WATCHES)) return
    val watches = ModWatches.of(context.services)
    val file by watches.state.collectAsState()
    // Keeps only items missing for lack of a version that have a known source and are not yet
    // watched for this provider, project, Minecraft version and loader. For example, from three
    // such items, one with no source and one already watched, a single item remains.
    val open = check.missing
        .filter { it.missing == MissingReason.NO_VERSION }
        .mapNotNull { item -> item.source()?.let { item to it } }
        .filterNot { (_, src) ->
            file.watches.any { ModWatchRules.sameTarget(it, src.first, src.second, check.minecraftVersion, instance.loader) }
        }
    // A single remaining mod is left to the toggle in its own row, so with the example above no
    // bulk button appears.
    if (open.size < 2) return
    // The lambda is rebuilt when the open list or its inputs change, so a click watches exactly
    // the mods counted in the button label.
    val onClick = remember(open, watches, check, instance) {
        {
            // Makes one watch call per mod, passing the item title, the content type's API name
            // and the instance id along with the target.
            open.forEach { (item, src) ->
                watches.watch(src.first, src.second, item.title, item.file.kind.type.apiName,
                    check.minecraftVersion, instance.loader, instance.id)
            }
        }
    }
    TextButton(onClick = onClick) {
        Icon(Icons.Outlined.NotificationsActive, contentDescription = null,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(ModWatchStrings.watchAll(open.size))
    }
}

/** Une ligne « mod non supporté » de la section upgrade, avec deux actions : surveillance et
 * remplacement par une alternative. Chacune dépend de sa bêta et n'est offerte que si la source
 * du mod est connue ; l'alternative retenue s'affiche sous la ligne. */
@Composable
fun MissingItemRow(
    context: FeatureContext,
    instance: Instance,
    check: UpgradeCheck,
    item: UpgradeItem,
    reason: String,
    replacements: UpgradeReplacements,
) {
    // The source is dropped unless the mod lacks a version, so rows missing for any other reason
    // get neither action.
    val source = item.source().takeIf { item.missing == MissingReason.NO_VERSION }
    val watchOn = rememberBeta(BetaFeature.MOD_WATCHES) && source != null
    // Alternatives are also limited to files of the mods kind, while watching is offered for any
    // kind of file.
    val altOn = rememberBeta(BetaFeature.MOD_ALTERNATIVES) && source != null
        && item.file.kind == ContentKind.MODS
    // Keyed by the lock key, so the list folds shut when this row starts showing a different file.
    var showAlternatives by remember(item.file.lockKey) { mutableStateOf(false) }
    // A non-null pick means an alternative was already chosen for this file; it hides both the
    // alternatives toggle and the list.
    val picked = replacements.picks[item.file.lockKey]
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("• ${item.title} — $reason", style = MaterialTheme.typography.bodySmall)
        if (picked != null) {
            // Le remplacement retenu, avec un bouton qui annule le choix.
            val onUndo = remember(replacements, item) { { replacements.picks.remove(item.file.lockKey); Unit } }
            // The undo button removes the pick stored under this file's lock key, so the toggle is
            // offered again on the next composition.
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.TaskAlt, contentDescription = null, modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.extended.accent)
                Spacer(Modifier.width(6.dp))
                Text("${AlternativeStrings.chosen()}: ${picked.projectTitle} ${picked.versionNumber}",
                    style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onUndo) { Text(ModWatchStrings.undoPick()) }
            }
        }
        if (watchOn || altOn) {
            // Boutons sous le texte, alignés à gauche.
            FlowRow(Modifier.padding(start = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // source is non-null here because watchOn requires it.
                if (watchOn) WatchButton(context, instance, check, item, source!!)
                if (altOn && picked == null) {
                    TextButton(onClick = { showAlternatives = !showAlternatives }) {
                        Icon(Icons.Outlined.SwapHoriz, contentDescription = null,
                            modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text(if (showAlternatives) AlternativeStrings.hide() else AlternativeStrings.show())
                    }
                }
            }
        }
        // The list appears only while toggled open and while nothing is picked; source is non-null
        // because altOn requires it.
        if (altOn && showAlternatives && picked == null) {
            AlternativesList(context, instance, check, item, source!!, replacements)
        }
    }
}

/** Bascule « surveiller ce mod » pour la version de Minecraft visée, avec une infobulle
 * d'explication. */
@Composable
private fun WatchButton(
    context: FeatureContext,
    instance: Instance,
    check: UpgradeCheck,
    item: UpgradeItem,
    source: Pair<ContentProvider, String>,
) {
    val watches = ModWatches.of(context.services)
    val file by watches.state.collectAsState()
    // This value is derived from the collected state, so the button switches between its two forms
    // once ModWatches publishes the change.
    val watched = file.watches.any {
        ModWatchRules.sameTarget(it, source.first, source.second, check.minecraftVersion, instance.loader)
    }
    Tooltip(ModWatchStrings.watchHint(item.title, check.minecraftVersion)) {
        if (watched) {
            // Unwatching needs no title or instance id: the watch is found by provider, project,
            // Minecraft version and loader, the same fields sameTarget compares.
            val onClick = remember(watches, source, check, instance) {
                { watches.unwatch(source.first, source.second, check.minecraftVersion, instance.loader); Unit }
            }
            OutlinedButton(onClick = onClick) { Text(ModWatchStrings.watching()) }
        } else {
            val onClick = remember(watches, source, item, check, instance) {
                {
                    watches.watch(source.first, source.second, item.title, item.file.kind.type.apiName,
                        check.minecraftVersion, instance.loader, instance.id)
                }
            }
            TextButton(onClick = onClick) { Text(ModWatchStrings.watch()) }
        }
    }
}

/** Liste des alternatives pour le mod manquant, chargée à l'ouverture ; les projets déjà présents
 * dans l'instance sont transmis à la recherche. Un choix lance la résolution de l'alternative. */
@Composable
private fun AlternativesList(
    context: FeatureContext,
    instance: Instance,
    check: UpgradeCheck,
    item: UpgradeItem,
    source: Pair<ContentProvider, String>,
    replacements: UpgradeReplacements,
) {
    val services = context.services
    // Collects the project ids of every item in the check into one set, whatever their provider,
    // and passes it to find as the installed projects. It is computed once per check.
    val installed = remember(check) {
        check.items.mapNotNull { it.source()?.second }.toSet()
    }
    // Starts at null, which shows a spinner, and reloads whenever the file's lock key or the
    // target Minecraft version changes.
    val result by produceState<Result<List<Alternative>>?>(null, item.file.lockKey, check.minecraftVersion) {
        value = try {
            Result.success(
                ModAlternatives.of(services).find(source.first, source.second, check.minecraftVersion, instance.loader, installed)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    val scope = rememberCoroutineScope()
    // Holds the project id of the alternative being resolved. While it is set, every "use instead"
    // button is disabled and that alternative's row shows a spinner.
    var resolving by remember { mutableStateOf<String?>(null) }
    // Holds the last message reported by resolveAlternative, shown below the list; it is cleared
    // each time a new attempt starts.
    var error by remember { mutableStateOf<String?>(null) }
    // Read during composition because a composition local cannot be read inside the launched
    // coroutine.
    val language = LocalLanguage.current
    Column(Modifier.padding(start = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(AlternativeStrings.title(check.minecraftVersion), style = MaterialTheme.typography.labelLarge)
        when (val r = result) {
            null -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
            else -> r.fold(
                onSuccess = { alternatives ->
                    if (alternatives.isEmpty()) {
                        Text(AlternativeStrings.none(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        alternatives.forEach { alt ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                ProjectIcon(alt.iconUrl, size = 32.dp, type = ProjectType.MOD)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                                    Text(
                                        alt.title, style = MaterialTheme.typography.bodyMedium,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                    // Joins rating, download count and description with a spaced
                                    // dot. For example, with no rating and a blank description,
                                    // only the download text remains.
                                    val meta = listOfNotNull(
                                        alt.rating?.let { (avg, count) -> AlternativeStrings.rating(avg, count) },
                                        AlternativeStrings.downloads(Formatters.compactCount(alt.downloads)),
                                        alt.description.takeIf { it.isNotBlank() },
                                    ).joinToString("  ·  ")
                                    Text(meta, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                                // Only the alternative being resolved shows a spinner; the other
                                // rows keep their buttons, which are disabled.
                                if (resolving == alt.projectId) {
                                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                } else {
                                    TextButton(
                                        onClick = {
                                            // Une seule résolution à la fois.
                                            resolving = alt.projectId
                                            error = null
                                            scope.launch {
                                                // onError fills the error line below the list, and
                                                // onDone clears resolving so the buttons are enabled
                                                // again.
                                                resolveAlternative(services, instance, check, replacements, item, alt, language,
                                                    onError = { error = it },
                                                    onDone = { resolving = null })
                                            }
                                        },
                                        enabled = resolving == null,
                                    ) { Text(AlternativeStrings.useInstead()) }
                                }
                            }
                        }
                    }
                },
                onFailure = {
                    Text(it.toUiText().resolve(language), color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                },
            )
        }
        // Shown beneath the whole list rather than next to the alternative that failed.
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
