/*
 * Describes what joining a server needs, as exactly one of three cases: a modpack version, a game
 * setup, or an unsupported case with its reason.
 */
package com.allavel.launcher.features.servers

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.i18n.Tr

sealed interface JoinRequirement {
    data class Modpack(
        val projectId: String,
        val versionId: String,
        val projectName: String,
        val iconUrl: String?,
    ) : JoinRequirement

    /**
     * Only versions is required; loader and loader version default to null, and both flags default
     * to false.
     */
    data class Game(
        val versions: List<String>,
        val loader: LoaderType? = null,
        val modded: Boolean = false,
        val preferFirst: Boolean = false,
        val loaderVersion: String? = null,
    ) : JoinRequirement

    data class Unsupported(val reason: Tr) : JoinRequirement
}
