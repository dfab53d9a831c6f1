package com.allavel.launcher.features.worlds.maps

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.allavel.launcher.R
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.FeatureContext

private const val PAGE = 20

/**
 * Opens the adventure maps screen for this instance. Hidden while the beta is off.
 */
@Composable
fun AdventureMapsButton(
    context: FeatureContext,
    instanceId: String?,
    featureId: String,
) {
    // Nothing is emitted while the beta is off, so the remembered click handler below exists only
    // when the button shows.
    if (!rememberBeta(BetaFeature.ADVENTURE_MAPS)) return
    // Keyed on all three inputs so a changed instance or feature never pushes a stale destination.
    val open =
        remember(context, instanceId, featureId) {
            { context.navigator.push(AdventureMapsDestination(instanceId, featureId)) }
        }
    OutlinedButton(onClick = open) { Text(stringResource(R.string.map_open)) }
}
