package com.allavel.launcher.features.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home as FilledHome
import androidx.compose.material.icons.outlined.Home as OutlinedHome
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.vector.ImageVector
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

object HomeFeature : Feature {
    override val id = "home"
    override val order = 0
    override val title = HomeStrings.title
    override val icon: ImageVector = Icons.Outlined.OutlinedHome
    override val selectedIcon: ImageVector = Icons.Filled.FilledHome

    @Composable
    override fun Content(context: FeatureContext) {
        HomeScreen(context)
    }

    /**
     * Запускает сбор «Заметок о месте» при включённом бета-тоггле
     * `CONTINUE_PLAYING`.
     */
    @Composable
    override fun ShellEffects(context: FeatureContext) {
        if (rememberBeta(BetaFeature.CONTINUE_PLAYING)) {
            // Keyed on Unit, so start() runs once each time the toggle becomes enabled. Disabling
            // it removes the effect from composition and cancels its coroutine. Re-enabling it
            // calls start() again.
            LaunchedEffect(Unit) { LastPlaces.of(context.services).start() }
        }
    }
}
