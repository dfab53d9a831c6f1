package com.allavel.launcher.features.servers.ui

import com.allavel.launcher.features.cloud.panel.CloudDirectoryServer
import com.allavel.launcher.features.hosting.local.MotdText
import com.allavel.launcher.features.hosting.relay.DirectoryServer
import com.allavel.launcher.features.servers.join.PackLinks

/**
 * Une entrée unifiée, qu'elle vienne de l'annuaire
 * partagé (`relay`) ou des serveurs Cloud (`cloud`).
 */
data class DirectoryEntry(
    /** Clé stable : `relay:<id>` (id du serveur) ou `cloud:<adresse>`. */
    val key: String,
    val title: String,
    val description: String,
    val tags: List<String>,
    val online: Boolean,
    val sleeping: Boolean,
    val players: Int,
    /** Adresse jouable. */
    val address: String,
    val bedrock: Boolean,
    val region: String,
    /**
     * Lien du pack à installer, `null` si l'entrée n'en a pas.
     * Distinct de l'adresse jouable.
     */
    val packLink: String?,
    val cloud: Boolean,
) {
    /**
     * The sort is stable, so ties keep relay entries ahead of cloud ones.
     */
    companion object {
        /**
         * Relay entries are never sleeping, and only the exact edition "bedrock" counts as
         * Bedrock. With no pack code the link is null.
         */
        fun of(s: DirectoryServer): DirectoryEntry = DirectoryEntry(
            key = "relay:${s.id}",
            title = s.title,
            description = s.description,
            tags = s.tags,
            online = s.online,
            sleeping = false,
            players = s.playersOnline,
            address = s.address,
            bedrock = s.edition == "bedrock",
            region = s.region,
            packLink = s.packCode?.let { "https://packs.example/i/$it" },
            cloud = false,
        )

        /**
         * Any state other than exactly "online" or "sleeping" yields neither flag. Without
         * addresses the key falls back to the name and the address is empty, so merge drops the
         * entry. A pack URL that PackLinks rejects becomes null. MOTD line breaks become spaces so
         * the description stays on one line.
         */
        fun of(s: CloudDirectoryServer): DirectoryEntry = DirectoryEntry(
            key = "cloud:${s.addresses.firstOrNull() ?: s.name}",
            title = s.name,
            description = MotdText
                .visible(s.motd).replace('\n', ' ').trim(),
            tags = emptyList(),
            online = s.state == "online",
            sleeping = s.state == "sleeping",
            players = s.players,
            address = s.addresses.firstOrNull().orEmpty(),
            bedrock = false,
            region = "",
            packLink = s.packUrl?.takeIf { PackLinks.isAllowed(it) },
            cloud = true,
        )

        /**
         * Réunit les entrées (les entrées Cloud sans adresse sont écartées) et trie :
         * en ligne d'abord, puis en veille, puis par nombre de joueurs.
         */
        fun merge(
            relay: List<DirectoryServer>,
            cloud: List<CloudDirectoryServer>,
        ): List<DirectoryEntry> =
            (relay.map { of(it) } + cloud.map { of(it) }.filter { it.address.isNotBlank() })
                .sortedWith(
                    compareByDescending<DirectoryEntry> { it.online }
                        .thenByDescending { it.sleeping }
                        .thenByDescending { it.players }
                )
    }
}
