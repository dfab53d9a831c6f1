package com.allavel.launcher.core

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects a set of running instance ids into [AppServices.gamesRunning], which is true
 * while the set is not empty.
 */
internal class GamesRunningCollector(private val services: AppServices) : FlowCollector<Set<String>> {
	override suspend fun emit(value: Set<String>) {
		// An empty set writes false, and a set with any id writes true.
		services.gamesRunning.value = value.isNotEmpty()
	}
}
