package com.allavel.launcher.game.client

import kotlinx.serialization.Serializable

/** `allavel-client/manifest.json` (staged by the bundleAllavelClient task). */
@Serializable
data class ClientManifest(val builds: List<ClientBuild>)
