package com.allavel.launcher.auth.allavel

import com.allavel.launcher.i18n.Tr

/** User-facing texts of the Allavel account sign-in. */
object AllavelStrings {
    /** The server address, then the failure detail. */
    val unreachable = Tr(
        "Could not reach the Allavel server at %s: %s",
        "No se pudo contactar con el servidor de Allavel en %s: %s",
    )

    /** The loopback port number (%d). */
    val portBusy = Tr(
        "Sign-in could not start: port %d on this computer is in use. Close the program using it and try again.",
        "No se pudo iniciar sesión: el puerto %d de este equipo está en uso. Cierra el programa que lo usa e inténtalo de nuevo.",
    )

    /** The reason the authorization returned. */
    val denied = Tr("Allavel sign-in was refused: %s", "Se rechazó el inicio de sesión en Allavel: %s")

    val timedOut = Tr(
        "Allavel sign-in timed out. Start again and finish signing in in your browser.",
        "Se agotó el tiempo para iniciar sesión en Allavel. Vuelve a empezar y termina en tu navegador.",
    )

    val signedOut = Tr(
        "You are not signed in to Allavel. Sign in and try again.",
        "No has iniciado sesión en Allavel. Inicia sesión e inténtalo de nuevo.",
    )
}
