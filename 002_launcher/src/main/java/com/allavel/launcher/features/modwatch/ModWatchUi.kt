package com.allavel.launcher.features.modwatch

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.allavel.launcher.features.testlab.upgrade.UpgradeDestination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Keeps the mod watches running while the Library is shown, and opens the version-change
 * assistant when a watch notice's "Change version…" action asks for it.
 */
@Composable
fun ModWatchEffects(context: FeatureContext) {
    val watches = remember(context.services) { ModWatches.of(context.services) }
    LaunchedEffect(watches) { watches.start() }
    LaunchedEffect(watches, context) { watches.upgradeRequests.collect(UpgradeCollector(context)) }
}

/** Opens the version-change assistant for [instanceId]. */
internal fun openUpgrade(context: FeatureContext, instanceId: String) {
    context.navigator.push(UpgradeDestination(instanceId))
}
