/*
 * Holds the English and Spanish texts for the offline play dialog. Each Tr takes the English
 * string first and the Spanish one second.
 */
package com.allavel.launcher.features.accounts

import com.allavel.launcher.i18n.Tr

/** Bilingual (English, Spanish) texts for the offline play dialog. */
object OfflinePlayStrings {
    val title = Tr(
        "Can't reach Microsoft",
        "No se puede contactar con Microsoft",
    )
    /**
     * The %s placeholder receives the account name, since the dialog calls body with
     * pending.accountName.
     */
    val body = Tr(
        "Your sign-in for %s could not be refreshed because Microsoft's servers are unreachable " +
            "(no internet connection or a service outage).",
        "No se pudo renovar el inicio de sesión de %s porque no se puede contactar con los servidores " +
            "de Microsoft (sin conexión a internet o una caída del servicio).",
    )
    /**
     * As in body, %s takes the account name the dialog passes in.
     */
    val limits = Tr(
        "Offline you can play singleplayer worlds as %s. Multiplayer servers, Realms, skin changes " +
            "and chat reporting do not work until you are online again.",
        "Sin conexión puedes jugar mundos individuales como %s. Los servidores multijugador, Realms, " +
            "el cambio de skin y los reportes de chat no funcionan hasta que vuelvas a tener conexión.",
    )
    /**
     * This is the confirm button text; pressing it starts offline play.
     */
    val playOffline = Tr("Play offline (singleplayer)", "Jugar sin conexión (un jugador)")
    /**
     * The dialog uses this as the dismiss button text, and that button clears the offer instead of
     * starting play.
     */
    val label = Tr("Offline (singleplayer)", "Sin conexión (un jugador)")
}
