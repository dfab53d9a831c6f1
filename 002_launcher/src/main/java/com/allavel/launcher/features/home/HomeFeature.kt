/*
 * Registers home as the shell feature with id "home" and order 0. Its content delegates to
 * HomeScreen. Its shell effect starts last-places tracking only while the Continue Playing beta is
 * on.
 */
package com.allavel.launcher.features.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.outlined.Home
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The home feature; its content is the home screen.
 */
object HomeFeature : Feature {
    override val id = "home"
    override val order = 0
    override val title = HomeStrings.title
    override val icon = Icons.Outlined.Home
    override val selectedIcon = Icons.Filled.Home

    @Composable
    override fun Content(context: FeatureContext) = HomeScreen(context)

    @Composable
    override fun ShellEffects(context: FeatureContext) {
        // With the Continue Playing beta on, start tracking the last played places.
        if (rememberBeta(BetaFeature.CONTINUE_PLAYING)) {
            // Keyed on Unit, this runs once each time it enters composition. If the beta turns
            // off, the effect leaves composition and its coroutine is cancelled.
            LaunchedEffect(Unit) { LastPlaces.of(context.services).start() }
        }
    }
}
