/*
 * Serializable wrapper around the manifest's list of client builds.
 */
package com.allavel.launcher.game.client

import kotlinx.serialization.Serializable

@Serializable
data class ClientManifest(val builds: List<ClientBuild>)
