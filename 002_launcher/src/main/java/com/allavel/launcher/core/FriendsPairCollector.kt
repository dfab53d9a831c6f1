package com.allavel.launcher.core

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled

import kotlinx.coroutines.flow.FlowCollector

/** Maps [LauncherSettings] to `(friends enabled, share server with friends)` pairs. */
internal class FriendsPairCollector(private val collector: FlowCollector<Pair<Boolean, Boolean>>) : FlowCollector<LauncherSettings> {
	override suspend fun emit(value: LauncherSettings) {
		// Every settings emission forwards a pair, even if both flags are unchanged, because
		// nothing deduplicates here.
		collector.emit(value.isEnabled(BetaFeature.FRIENDS) to value.shareServerWithFriends)
	}
}
