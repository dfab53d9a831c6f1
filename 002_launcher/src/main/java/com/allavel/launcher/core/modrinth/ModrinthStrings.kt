package com.allavel.launcher.core.modrinth

import com.allavel.launcher.i18n.Tr

/**
 * Messages of [ModrinthException]; English and Spanish keep the same placeholders in the same
 * order.
 */
object ModrinthStrings {
    /** %s is what was looked up (version, project, ...). */
    val notFound = Tr(
        en = "Modrinth has no such %s.",
        es = "Modrinth no tiene ese %s.",
    )
    val unreachable = Tr(
        en = "Couldn't reach Modrinth: %s",
        es = "No se pudo conectar con Modrinth: %s",
    )
    val timeout = Tr(
        en = "Modrinth took too long to answer. Try again.",
        es = "Modrinth tardó demasiado en responder. Inténtalo de nuevo.",
    )
    val badResponse = Tr(
        en = "Unexpected response from Modrinth: %s",
        es = "Respuesta inesperada de Modrinth: %s",
    )
    /** %d is the HTTP status (0 when there was none), %s the detail. */
    val error = Tr(
        en = "Modrinth returned an error (%d): %s",
        es = "Modrinth devolvió un error (%d): %s",
    )
}
