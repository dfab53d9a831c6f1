package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.api.CloudApiException
import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.features.cloud.panel.PanelPlayer
import com.allavel.launcher.features.cloud.panel.PanelPlayers
import com.allavel.launcher.features.cloud.panel.PanelStrings
import com.allavel.launcher.features.hosting.local.PlayerListKind
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.util.Locale

/**
 * Gestion des listes joueurs d'un serveur Cloud côté client.
 *
 * L'état vit côté panneau : la mutation se fait par un aller-retour GET-merge-PUT via
 * [services.hosting.panel].
 *
 * Manipule directement [PanelPlayer] (name/uuid/level du panneau).
 */
object CloudPlayers {

    /** Cœur pur : ajoute [players] à [current] en dédoublonnant par [uuid] ou [name], insensible à la casse. */
    fun merged(current: List<PanelPlayer>, players: List<Pair<String, String>>, op: Boolean): List<PanelPlayer> {
        // Both the uuid and the name of each existing entry are keys, so a new pair matching
        // either one, ignoring case, is dropped. A null uuid adds no key.
        val known = current.flatMap { listOfNotNull(it.uuid?.lowercase(Locale.ROOT), it.name.lowercase(Locale.ROOT)) }.toSet()
        val entries = players.filter { (name, uuid) ->
            uuid.lowercase(Locale.ROOT) !in known && name.lowercase(Locale.ROOT) !in known
        }.map { (name, uuid) -> PanelPlayer(name = name, uuid = uuid, level = if (op) 4 else null) }
        // Existing entries keep their order and new ones are appended, since the PUT replaces the
        // whole list.
        return current + entries
    }

    /**
     * Ajoute [players] au serveur [identifier], dédoublonnés par [merged].
     *
     * GET puis merge puis PUT de la liste complète. Mappe
     * [com.allavel.launcher.features.cloud.api.CloudApiException.code] == `"unknown_players"`
     * vers [PanelStrings.unknownPlayers] si l'API rejette l'ajout.
     */
    suspend fun add(services: AppServices, identifier: String, kind: PlayerListKind, players: List<Pair<String, String>>) {
        // Without a panel this returns silently, with no error.
        val panel: PanelApi = services.hosting.panel ?: return
        // This GET is outside the try, so its CloudApiException is never mapped and propagates as
        // is.
        val current: PanelPlayers = panel.players(identifier)
        try {
            if (kind == PlayerListKind.OPS) {
                panel.setOps(identifier, merged(current.ops, players, op = true))
            } else {
                panel.setWhitelist(identifier, merged(current.whitelist, players, op = false))
            }
        } catch (e: CloudApiException) {
            // Every other code is rethrown unchanged.
            if (e.code == "unknown_players") {
                throw UserFacingException(UiText.of(PanelStrings.unknownPlayers, e.serverMessage))
            }
            throw e
        }
    }
}
