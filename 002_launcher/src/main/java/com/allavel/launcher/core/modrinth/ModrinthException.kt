package com.allavel.launcher.core.modrinth

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Erreur de l'API Modrinth, classée par [Kind] selon le statut HTTP ou l'état réseau.
 *
 * @param status Statut HTTP, ou null si l'échec n'est pas une réponse (réseau, parsing).
 * @param subject Description lisible de ce qui n'a pas été trouvé (version, projet…).
 * @param detail Détail technique de l'échec.
 */
class ModrinthException(
    val kind: Kind,
    val status: Int? = null,
    val subject: String,
    val detail: String,
    cause: Throwable? = null,
) : UserFacingException(defaultText(kind, status, subject, detail), cause) {

    /**
     * The when in defaultText has no else branch, so each new kind needs a message there.
     */
    enum class Kind {
        /** Version ou projet inexistant. */
        NOT_FOUND,
        /** Requête rejetée par Modrinth. */
        BAD_REQUEST,
        /** Limite de requêtes atteinte. */
        RATE_LIMITED,
        /** Autre statut HTTP en échec. */
        HTTP,
        /** Échec de connexion avant toute réponse. */
        NETWORK,
        /** Délai d'attente dépassé. */
        TIMEOUT,
        /** Corps de réponse non parsable. */
        BAD_RESPONSE,
    }

    /** true pour NOT_FOUND et BAD_REQUEST, tous deux traités comme « introuvable ». */
    val isNotFound: Boolean get() = kind == Kind.NOT_FOUND || kind == Kind.BAD_REQUEST

    companion object {
        /**
         * Runs while the superclass constructor arguments are evaluated, before the instance
         * exists, so it can only use its parameters.
         */
        private fun defaultText(kind: Kind, status: Int?, subject: String, detail: String): UiText =
            when (kind) {
                Kind.NOT_FOUND -> UiText.of(ModrinthStrings.notFound, subject)
                Kind.NETWORK -> UiText.of(ModrinthStrings.unreachable, detail)
                Kind.TIMEOUT -> UiText.of(ModrinthStrings.timeout)
                Kind.BAD_RESPONSE -> UiText.of(ModrinthStrings.badResponse, detail)
                // BAD_REQUEST gets the generic error text here, although isNotFound treats it as
                // "not found". A null status appears as 0 in the message.
                Kind.BAD_REQUEST, Kind.RATE_LIMITED, Kind.HTTP ->
                    UiText.of(ModrinthStrings.error, status ?: 0, detail)
            }
    }
}
