/*
 * Fetches the friends overview for a name via a new client built on the app's HTTP service and API
 * endpoint.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.friends.FriendsClient
import com.allavel.launcher.features.friends.FriendsOverview

internal suspend fun loadFriendsOverview(services: AppServices, name: String): FriendsOverview =
    FriendsClient(services.http, services.endpoints.allavelApi).overview(name)
