/*
 * Connects the mod watch service to the Library and to Settings. ModWatchEffects starts the
 * watches and hands each upgrade request to an UpgradeCollector built from the current context;
 * openUpgrade pushes the version-change destination for an instance. ModWatchSettingsSection shows
 * the same watches' state as one row per watch, marked waiting or found, with removal per row, the
 * time of the last check and a button that runs one check on demand. Both composables remember the
 * ModWatches lookup keyed on context.services, so it is repeated only when that services object
 * changes.
 */
package com.allavel.launcher.features.modwatch

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.LabeledRow
import com.allavel.launcher.features.settings.SettingsCard
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.features.testlab.upgrade.UpgradeDestination
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Formatters
import com.allavel.launcher.ui.shell.FeatureContext
import java.time.Instant
import kotlinx.coroutines.launch

/**
 * Keeps the mod watches running while the Library is shown, and opens the version-change
 * assistant when a watch notice's "Change version…" action asks for it.
 */
@Composable
fun ModWatchEffects(context: FeatureContext) {
    val watches = remember(context.services) { ModWatches.of(context.services) }
    // The effect's coroutine is cancelled when this composable leaves the composition. It is
    // restarted only when a different watches instance comes back, so recomposition alone never
    // calls start() again.
    LaunchedEffect(watches) { watches.start() }
    // collect suspends for as long as the effect lives. Keying on context as well means a new
    // context cancels the old collector and builds a new one around it.
    LaunchedEffect(watches, context) { watches.upgradeRequests.collect(UpgradeCollector(context)) }
}

/** Opens the version-change assistant for [instanceId]. */
internal fun openUpgrade(context: FeatureContext, instanceId: String) {
    // The destination is pushed on top of the current screen, so going back returns to whatever
    // screen called this.
    context.navigator.push(UpgradeDestination(instanceId))
}

/**
 * Settings › Mods & servers: the watched mods, each waiting or found, with "Stop watching", the
 * last check and "Check now". Shown while the mod watches beta is on.
 */
@Composable
fun ModWatchSettingsSection(context: FeatureContext) {
    // Returning before any remember means nothing of the section is composed while the beta is
    // off.
    if (!rememberBeta(BetaFeature.MOD_WATCHES)) return
    val watches = remember(context.services) { ModWatches.of(context.services) }
    val file by watches.state.collectAsState()
    val language = LocalLanguage.current
    val scope = rememberCoroutineScope()
    // Local to this composition; it only drives the button's enabled state while a check is
    // running.
    var checking by remember { mutableStateOf(false) }
    SettingsCard(ModWatchStrings.title(), Icons.Outlined.Visibility) {
        if (file.watches.isEmpty()) {
            Text(
                ModWatchStrings.empty(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        for (watch in file.watches) {
            // Vanilla watches show "Minecraft" instead of the loader's display name. Any other
            // loader uses its displayName.
            val target = watch.loader.displayName.takeIf { watch.loader != LoaderType.VANILLA } ?: "Minecraft"
            val found = watch.foundAt
            // A null foundAt means the watch is still waiting. Otherwise it is epoch milliseconds,
            // turned into an ISO-8601 string by Instant.toString for Formatters.dateTime.
            val status = if (found == null) ModWatchStrings.waiting(target, watch.minecraftVersion)
            else ModWatchStrings.available(target, watch.minecraftVersion, Formatters.dateTime(Instant.ofEpochMilli(found).toString(), language))
            LabeledRow(watch.title, status) {
                TextButton(onClick = { watches.remove(watch.id) }) { Text(ModWatchStrings.remove()) }
            }
        }
        // A lastRun of zero or less means no check has run, so the line is left out.
        if (file.lastRun > 0) {
            Text(
                ModWatchStrings.lastCheck(Formatters.relativeTime(file.lastRun, language)),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // checking is set before the launch and cleared in finally, so the button re-enables even
        // when runOnce throws or is cancelled. The button is enabled only if at least one watch
        // has no foundAt: with an empty list, or with every watch already found, it stays
        // disabled.
        OutlinedButton(
            onClick = {
                checking = true
                scope.launch { try { watches.runOnce() } finally { checking = false } }
            },
            enabled = !checking && file.watches.any { it.foundAt == null },
            content = checkNowButtonContent,
        )
    }
}
