package com.allavel.launcher.features.storage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.features.settings.rememberBeta
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

data object StorageDestination : Destination {
	override val key = "settings/storage"
	override val featureId = "settings"

	@Composable
	override fun Content(context: FeatureContext) {
		// Leave the screen when the storage cleanup beta is turned off.
		if (!rememberBeta(BetaFeature.STORAGE_CLEANUP)) {
			// Keyed on Unit so the pop runs once per entry into composition, not on every
			// recomposition.
			LaunchedEffect(Unit) { context.navigator.pop() }
			// Returning here keeps StorageScreen from rendering while the pop is pending.
			return
		}
		StorageScreen(context)
	}
}
