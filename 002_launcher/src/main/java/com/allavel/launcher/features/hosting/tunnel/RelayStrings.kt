/*
 * Holds the relay client's user-facing texts as Tr pairs, English first and Spanish second, so
 * both languages change together. RelayAccountException.uiText picks one of these for each failure
 * kind, and pinText chooses between the two pin messages. A %s or %d marks a slot for an argument
 * passed along with the text, and each translation must keep the same slots in the same order.
 */
package com.allavel.launcher.features.hosting.tunnel

import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText

/**
 * English and Spanish texts of the relay client's messages.
 */
object RelayStrings {
    val allavelRelay = Tr("Corvel Relay", "Corvel Relay")
    val manage = Tr("Manage at relay.corvel.example", "Gestionar en relay.corvel.example")

    /**
     * Shown for Kind.SIGN_IN_AGAIN; the Kind values map one to one onto these texts, except where
     * RelayAccountException.uiText reuses rejected or the share texts.
     */
    val signInAgain = Tr(
        "Sign in to your Corvel account again to use Corvel Relay.",
        "Vuelve a iniciar sesión en tu cuenta de Corvel para usar Corvel Relay.",
    )
    val suspended = Tr(
        "Your Corvel Relay account is suspended. See relay.corvel.example for details.",
        "Tu cuenta de Corvel Relay está suspendida. Consulta relay.corvel.example para más detalles.",
    )
    val nameTaken = Tr(
        "That address name is already taken on Corvel Relay. Pick another one with Rename.",
        "Ese nombre de dirección ya está ocupado en Corvel Relay. Elige otro con Cambiar nombre.",
    )
    val rateLimited = Tr(
        "Corvel Relay received too many requests. Wait a moment.",
        "Corvel Relay recibió demasiadas solicitudes. Espera un momento.",
    )
    val unreachable = Tr(
        "Corvel Relay is unreachable. Check your internet connection.",
        "No se puede conectar con Corvel Relay. Comprueba tu conexión a internet.",
    )
    /**
     * Has one %s slot, which RelayAccountException fills with the relay's detail cut to 200
     * characters, for both REJECTED and UNKNOWN_DEVICE.
     */
    val rejected = Tr("Corvel Relay refused the request: %s", "Corvel Relay rechazó la solicitud: %s")
    /**
     * Needs two arguments in this order: the reason as %s, then the wait in whole seconds as %d.
     */
    val paused = Tr(
        "Corvel Relay paused this tunnel: %s. Trying again in %d s.",
        "Corvel Relay pausó este túnel: %s. Se volverá a intentar en %d s.",
    )
    /**
     * Takes only the seconds as %d, for when no reason accompanies the wait.
     */
    val retryIn = Tr("Trying again in %d s.", "Se volverá a intentar en %d s.")
    val upgradeRequired = Tr(
        "This launcher version is too old for Corvel Relay. Update the launcher to share servers.",
        "Esta versión del launcher es demasiado antigua para Corvel Relay. Actualiza el launcher para compartir servidores.",
    )
    val anonLimit = Tr(
        "Signed out, you can share one server at a time. Sign in to share more.",
        "Sin iniciar sesión, puedes compartir un servidor a la vez. Inicia sesión para compartir más.",
    )
    val anonDisabled = Tr(
        "Sharing without a Corvel account is turned off right now. Sign in to share this server.",
        "Compartir sin una cuenta de Corvel está desactivado ahora mismo. Inicia sesión para compartir este servidor.",
    )
    val deviceBanned = Tr(
        "Corvel Relay blocked sharing from this computer without an account. Sign in to share servers.",
        "Corvel Relay bloqueó el uso compartido sin cuenta desde este ordenador. Inicia sesión para compartir servidores.",
    )
    /**
     * The 5 minutes is wording only; nothing in this file measures clock skew.
     */
    val clock = Tr(
        "Corvel Relay refused the request because your computer's clock is off by more than 5 minutes. Correct the date and time.",
        "Corvel Relay rechazó la solicitud porque el reloj de tu ordenador tiene un desfase de más de 5 minutos. Corrige la fecha y la hora.",
    )
    /** `%s` is the relay node the pin belongs to. */
    val pinMissing = Tr(
        "Corvel Relay sent no security pin for the relay node %s, so the launcher did not connect to it.",
        "Corvel Relay no envió ningún pin de seguridad para el nodo %s, así que el launcher no se conectó a él.",
    )
    /** `%s` is the relay node that answered with the wrong certificate. */
    val pinMismatch = Tr(
        "The relay node %s did not present the key Corvel Relay announced, so the launcher did not connect to it. Its details are fetched again before the next attempt.",
        "El nodo %s no presentó la clave que anunció Corvel Relay, así que el launcher no se conectó a él. Sus datos se volverán a obtener antes del próximo intento.",
    )
    val temporaryAddress = Tr(
        "Temporary address. Sign in to keep a name.",
        "Dirección temporal. Inicia sesión para conservar un nombre.",
    )

    /** The operator message of a rejected relay-node pin, naming the node's host. */
    fun pinText(problem: TunnelProblem.PinRejected): UiText {
        // Strips the port so the message names the host. For example, "node-a:7000" gives
        // "node-a". A value with no colon is kept whole, and ":7000" gives a blank result, so the
        // full ":7000" is used instead.
        val relay = problem.relay.substringBeforeLast(':').ifBlank { problem.relay }
        // An empty expected list means no pins were announced, the case RelayPins.handshake
        // refuses before any handshake; otherwise the node presented a key outside the announced
        // pins.
        return if (problem.expected.isEmpty()) UiText.of(pinMissing, relay) else UiText.of(pinMismatch, relay)
    }
}
