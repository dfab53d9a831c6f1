package com.allavel.launcher.features.servers.protocol

/** Resultat d'un statut de serveur Minecraft. */
data class ServerStatus(
    /** Version d'affichage (ex. "Paper 1.21.4"). Chaine vide si inconnue. */
    val versionName: String,
    /** Protocole reseau annonce, null si absent. */
    val protocol: Int?,
    val playersOnline: Int?,
    val playersMax: Int?,
    /** Echantillon de joueurs. Vide quand l'hote le masque. */
    val sample: List<String>,
    /** MOTD pret a afficher, deja converti en [TextSegment]. */
    val motd: List<TextSegment>,
    /** Image PNG brute, telle que fournie par le serveur. null si absente ou invalide. */
    val favicon: ByteArray?,
    /** Latence mesuree, en millisecondes. */
    val latencyMs: Long,
    /** `enforcesSecureChat` annonce par le serveur. null si non annonce. */
    val enforcesSecureChat: Boolean?,
    /** Code du pack Allavel annonce par le serveur, ou null si absent ou mal forme. */
    val allavelPack: String? = null,
) {
    /**
     * Segments join with no separator, so texts "A" and "B" give "AB".
     */
    val motdPlain: String get() = motd.joinToString("") { it.text }

    // Egalite explicite : ni l'echantillon, ni le favicon (tableau), ni enforcesSecureChat,
    // ni allavelPack n'entrent dans la comparaison.
    override fun equals(other: Any?): Boolean =
        other is ServerStatus &&
            versionName == other.versionName &&
            protocol == other.protocol &&
            playersOnline == other.playersOnline &&
            playersMax == other.playersMax &&
            motd == other.motd &&
            latencyMs == other.latencyMs

    /**
     * Hashes exactly the fields equals compares, so equal statuses share a hash. Because latencyMs
     * is included, identical responses measured at different latencies are unequal.
     */
    override fun hashCode(): Int =
        listOf(versionName, protocol, playersOnline, playersMax, motd, latencyMs).hashCode()
}
