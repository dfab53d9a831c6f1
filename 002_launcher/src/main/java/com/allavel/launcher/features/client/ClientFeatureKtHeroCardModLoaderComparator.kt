package com.allavel.launcher.features.client

import com.allavel.launcher.game.client.ClientBuild

// Orders builds by the declaration order of their mod loader.
internal fun List<ClientBuild>.sortedByModLoader(): List<ClientBuild> =
    sortedBy { it.modLoader.ordinal }
