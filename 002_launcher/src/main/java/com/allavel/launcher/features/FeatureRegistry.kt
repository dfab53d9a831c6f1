/*
 * Builds the feature list for a given set of services by filtering a fixed list with each
 * feature's own availability check, ordering main-navigation entries first and then by order, and
 * rejecting duplicate ids among what remains.
 */
package com.allavel.launcher.features

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.client.ClientFeature
import com.allavel.launcher.features.discover.DiscoverFeature
import com.allavel.launcher.features.friends.FriendsFeature
import com.allavel.launcher.features.home.HomeFeature
import com.allavel.launcher.features.hosting.HostingFeature
import com.allavel.launcher.features.library.LibraryFeature
import com.allavel.launcher.features.modpacks.ModpacksFeature
import com.allavel.launcher.features.modules.ModulesFeature
import com.allavel.launcher.features.playtime.StatsFeature
import com.allavel.launcher.features.servers.ServersFeature
import com.allavel.launcher.features.settings.SettingsFeature
import com.allavel.launcher.features.skins.SkinsFeature
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.NavPlacement

/**
 * Registry of the launcher's features. Throws when two available features share an id.
 */
object FeatureRegistry {

    /**
     * When two features share placement group and order, their position here decides which comes
     * first.
     */
    private val all: List<Feature> = listOf(
        HomeFeature,
        LibraryFeature,
        DiscoverFeature,
        ServersFeature,
        FriendsFeature,
        HostingFeature,
        ClientFeature,
        ModpacksFeature,
        ModulesFeature,
        StatsFeature,
        SkinsFeature,
        SettingsFeature,
    )

    /**
     * The features available for [services], main-navigation ones first, then by order.
     * Stable sort keeps the declaration order among equal entries.
     */
    fun features(services: AppServices): List<Feature> {
        // The first key is false for MAIN placement, and false sorts before true, so a MAIN
        // feature with order 5 still precedes a non-MAIN feature with order 1.
        val main = all
            .filter { it.isAvailable(services) }
            .sortedWith(compareBy<Feature> { it.placement != NavPlacement.MAIN }.thenBy { it.order })
        val ids = main.map { it.id }
        // Only available features are checked, so hidden features may share an id; on a clash,
        // require throws IllegalArgumentException listing every id.
        require(ids.toSet().size == ids.size) { "Duplicate feature ids: $ids" }
        return main
    }
}
