package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.features.cloud.panel.PanelPlayer
import com.allavel.launcher.features.cloud.panel.PanelStrings
import com.allavel.launcher.features.hosting.local.PlayerListKind
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Adds players to a server's whitelist or op list. The launcher does the
 * read-merge-write around [PanelApi]'s replace-whole setters.
 */
internal object CloudPlayers {
    /**
     * Appends the given (name, uuid) pairs to [current]; names or UUIDs that
     * are already present (case-insensitive) are skipped, never duplicated.
     */
    fun merged(
        current: List<PanelPlayer>,
        players: List<Pair<String, String>>,
        op: Boolean,
    ): List<PanelPlayer> {
        // Names and UUIDs share one lowercased set, so a pair is skipped when either its name or
        // its uuid matches any current entry.
        val known = current.flatMap { player ->
            listOfNotNull(player.uuid?.lowercase(), player.name.lowercase())
        }.toSet()
        // Only current entries are checked, so two equal pairs within players are both appended.
        val additions = players.filter { (name, uuid) ->
            uuid.lowercase() !in known && name.lowercase() !in known
        }.map { (name, uuid) -> PanelPlayer(name, uuid, if (op) 4 else null) }
        // Current order is kept; new entries go at the end.
        return current + additions
    }

    /**
     * Add names to the whitelist or the op list (read-merge-write).
     * A server answering `unknown_players` is surfaced as UserFacingException.
     */
    suspend fun add(
        services: AppServices,
        identifier: String,
        kind: PlayerListKind,
        players: List<Pair<String, String>>,
    ) {
        // Without a panel the call does nothing.
        val panel = services.hosting.panel ?: return
        // Read outside the try, so its errors propagate untranslated.
        val current = panel.players(identifier)
        try {
            if (kind == PlayerListKind.OPS) {
                panel.setOps(identifier, merged(current.ops, players, op = true))
            } else {
                panel.setWhitelist(identifier, merged(current.whitelist, players, op = false))
            }
        } catch (error: CloudApiException) {
            if (error.code == "unknown_players") {
                throw UserFacingException(UiText.of(PanelStrings.unknownPlayers, error.serverMessage))
            }
            throw error
        }
    }
}
