/*
 * Holds the English and Spanish text for reporting another user, plus a reason list that pairs a
 * fixed string key with the text shown for that reason.
 */
package com.allavel.launcher.features.safety

import com.allavel.launcher.features.friends.FriendsStrings
import com.allavel.launcher.i18n.Tr

object ReportStrings {
    val reportUser = Tr("Report", "Denunciar")

    /**
     * The %s placeholder takes the reported user's name in both languages.
     */
    val title = Tr("Report %s?", "¿Denunciar a %s?")
    /**
     * Each language version has exactly one %s, so one format argument fills either.
     */
    val body = Tr(
        "Brightmoor moderators review the report. %s is not told. Say what " +
            "happened if it helps.",
        "Los moderadores de Brightmoor revisan la denuncia. No se avisa a " +
            "%s. Cuenta lo que pasó si ayuda.",
    )
    val note = Tr("What happened (optional)", "Qué pasó (opcional)")
    /**
     * These two reasons are only defined here; REASONS pairs them with the keys cheating and
     * impersonation.
     */
    val reasonCheating = Tr("Cheating", "Trampas")
    val reasonImpersonation = Tr("Pretending to be someone else", "Se hace pasar por otra persona")

    val sent = Tr("Report sent. Thank you.", "Denuncia enviada. Gracias.")
    /**
     * This is the confirmation when the report also blocks; %s takes the blocked user's name.
     */
    val sentBlocked = Tr("Report sent and %s blocked.", "Denuncia enviada y %s bloqueado.")

    // Report reasons; most are reused from the friends strings.
    val REASONS: List<Pair<String, Tr>> = listOf(
        "harassment" to FriendsStrings.reasonHarassment,
        "spam" to FriendsStrings.reasonSpam,
        "inappropriate" to FriendsStrings.reasonInappropriate,
        "cheating" to reasonCheating,
        "impersonation" to reasonImpersonation,
        "other" to FriendsStrings.reasonOther,
    )
}
