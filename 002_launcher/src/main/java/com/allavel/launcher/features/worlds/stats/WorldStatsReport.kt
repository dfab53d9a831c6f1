package com.allavel.launcher.features.worlds.stats

import androidx.compose.runtime.MutableState

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.Language

/** Builds the stats report for [dest] using the current value of [uuid]. */
internal suspend fun reportWorldStats(services: AppServices, dest: WorldStatsDestination, language: Language, uuid: MutableState<String?>): StatsReport =
    services.worldStats.report(dest.instanceId, dest.folder, uuid.value, language)
