/*
 * Holds the fixed messages shown to the user around a cloud panel session: account problems at
 * sign-in, conditions that block an import into a server, Bedrock port publishing, unknown player
 * names and a save notice. Every value is a constant with no shared state or call order. Some
 * texts carry one %s slot and others none, and any code filling them has to match.
 */
package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.i18n.Tr

// Panel-session messages, each in English and Spanish.
object PanelStrings {
    /**
     * The %s sits in parentheses after the instructions in both languages, so each pair keeps
     * exactly one placeholder.
     */
    val noAccount = Tr(
        "You have no Nimbus Cloud account yet. Sign in once at " +
            "panel.nimbus.example, then try again. (%s)",
        "Aún no tienes cuenta de Nimbus Cloud. Inicia sesión una vez " +
            "en panel.nimbus.example y vuelve a intentarlo. (%s)",
    )
    val banned = Tr(
        "This Nimbus Cloud account is suspended. Contact Nimbus " +
            "support. (%s)",
        "Esta cuenta de Nimbus Cloud está suspendida. Contacta con el " +
            "soporte de Nimbus. (%s)",
    )
    val keyLimit = Tr(
        "Your account has too many API keys. Remove one under Account › " +
            "API keys on panel.nimbus.example and try again. (%s)",
        "Tu cuenta tiene demasiadas claves de API. Quita una en Cuenta " +
            "› Claves de API en panel.nimbus.example y vuelve a intentarlo. (%s)",
    )
    /**
     * Here the %s ends the sentence instead of sitting in parentheses.
     */
    val signInFailed = Tr(
        "Nimbus Cloud did not accept this sign-in: %s",
        "Nimbus Cloud no aceptó este inicio de sesión: %s",
    )
    /**
     * Has no placeholder, so nothing is substituted into it.
     */
    val serverRunning = Tr(
        "Stop the server first: Nimbus Cloud imports only into a stopped server.",
        "Detén el servidor primero: Nimbus Cloud solo importa en un " +
            "servidor detenido.",
    )
    val worldExists = Tr(
        "The server already has a world called %s.",
        "El servidor ya tiene un mundo llamado %s.",
    )
    val portNotPublic = Tr(
        "This server's node can't publish the Bedrock port. Ask Nimbus " +
            "support or move the server to another region.",
        "El nodo de este servidor no puede publicar el puerto de " +
            "Bedrock. Pide ayuda al soporte de Nimbus o mueve el servidor a " +
            "otra región.",
    )
    /**
     * Port 19132 and the server tiers are written into both texts, so a change means editing both
     * strings.
     */
    val gateMode = Tr(
        "Bedrock players join through the Nimbus gate on port 19132 " +
            "(Free and Flex servers).",
        "Los jugadores de Bedrock entran por la puerta de Nimbus en el " +
            "puerto 19132 (servidores Free y Flex).",
    )
    /**
     * The single %s takes all the names, so several players must already be joined into one value.
     */
    val unknownPlayers = Tr(
        "Minecraft doesn't know these players: %s",
        "Minecraft no conoce a estos jugadores: %s",
    )
    val restartRequired = Tr(
        "Saved. Restart the server to apply.",
        "Guardado. Reinicia el servidor para aplicarlo.",
    )
}
