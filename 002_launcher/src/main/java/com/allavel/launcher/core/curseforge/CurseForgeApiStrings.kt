/*
 * Holds the English and Spanish user-facing messages for CurseForge failures, each a Tr of two
 * strings. Most carry %s or %d placeholders that callers fill in, and both languages of a message
 * keep the same placeholders in the same order.
 */
package com.allavel.launcher.core.curseforge

import com.allavel.launcher.i18n.Tr

object CurseForgeApiStrings {
    val unavailableTitle: Tr = Tr("CurseForge isn't available yet", "CurseForge aún no está disponible")

    val unreachable = Tr(
        en = "Couldn't reach the Allavel CurseForge service: %s",
        es = "No se pudo conectar con el servicio de CurseForge de Allavel: %s",
    )
    /**
     * The %d slot expects a whole number of seconds to wait.
     */
    val rateLimited = Tr(
        en = "Too many CurseForge requests. Try again in %d s.",
        es = "Demasiadas solicitudes a CurseForge. Inténtalo de nuevo en %d s.",
    )
    val busy = Tr(
        en = "CurseForge is busy right now. Try again in a minute.",
        es = "CurseForge está ocupado ahora mismo. Inténtalo en un minuto.",
    )
    val notFound = Tr(
        en = "CurseForge has no such project or file.",
        es = "CurseForge no tiene ese proyecto o archivo.",
    )
    /**
     * Two %s slots, filled in order: the value shown in parentheses first, then the detail text.
     */
    val upstreamError = Tr(
        en = "CurseForge returned an error (%s): %s",
        es = "CurseForge devolvió un error (%s): %s",
    )
    val badResponse = Tr(
        en = "Unexpected response from the CurseForge service: %s",
        es = "Respuesta inesperada del servicio de CurseForge: %s",
    )
    /**
     * The first %s is the item being downloaded and the second is the host.
     */
    val disallowedHost = Tr(
        en = "%s would be downloaded from %s, which isn't a CurseForge download host.",
        es = "%s se descargaría desde %s, que no es un servidor de descargas de CurseForge.",
    )
    val missingSha1 = Tr(
        en = "CurseForge publishes no SHA-1 for %s, so it can't be verified.",
        es = "CurseForge no publica un SHA-1 para %s, así que no se puede verificar.",
    )
}
