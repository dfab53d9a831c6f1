/*
 * Holds paired English and Spanish texts, each a Tr with the English first, for the ratings sheet,
 * the writing dialog, tip reporting and API error messages. Entries with %s slots are filled in by
 * their callers, and RatingsRules.errorText picks the err entries by API error code. Both texts of
 * a pair keep the same number of %s slots so that one argument list fits either language.
 */
package com.allavel.launcher.features.ratings

import com.allavel.launcher.i18n.Tr

/** Bilingual copy for the ratings sheet and writing dialog. */
object RatingsStrings {
    val title = Tr("Community ratings", "Valoraciones de la comunidad")
    val noRatings = Tr("No ratings yet. Be the first to rate it.", "Aún no hay valoraciones. Sé el primero en valorarlo.")
    val count = Tr("%s ratings", "%s valoraciones")
    /**
     * Singular form kept apart from count, whose %s takes the number.
     */
    val countOne = Tr("1 rating", "1 valoración")
    val worksOn = Tr("Works on", "Funciona en")
    /**
     * Three %s slots, identical in both languages, so the arguments fill them in the same order in
     * either language.
     */
    val worksOnChip = Tr("%s %s · %s", "%s %s · %s")
    val tips = Tr("Tips from players", "Consejos de jugadores")
    val moreTips = Tr("More tips", "Más consejos")
    val rate = Tr("Rate", "Valorar")
    val editRating = Tr("Edit your rating", "Editar tu valoración")
    val signInToRate = Tr("Sign in to Allavel to rate", "Inicia sesión en Allavel para valorar")

    // Writing dialog.
    val dialogTitle = Tr("Rate %s", "Valorar %s")
    /**
     * The %s here is a star count, which RatingsRules.body only accepts from 1 to 5.
     */
    val stars = Tr("%s of 5 stars", "%s de 5 estrellas")
    val usedOn = Tr("Used on (optional)", "Usado en (opcional)")
    val notSpecified = Tr("Don't say", "No indicar")
    /**
     * RatingsRules.body sends sha1 only for Modrinth targets with a 40-character lowercase hex
     * hash, and sends fingerprint only for CurseForge targets.
     */
    val usedOnHint = Tr(
        "Only versions where you have it installed are offered. The launcher sends that file's hash; the API checks the provider lists it for this project and shows \"reported installed\". Anyone can copy a public hash, so this is not proof.",
        "Solo se ofrecen versiones en las que lo tienes instalado. El launcher envía el hash de ese archivo; la API comprueba que el proveedor lo lista para este proyecto y muestra \"instalado según el usuario\". Cualquiera puede copiar un hash público, así que no es una prueba.",
    )
    val notInstalled = Tr(
        "Not installed in any instance: you can rate it without a version.",
        "No está instalado en ninguna instancia: puedes valorarlo sin indicar versión.",
    )
    val tip = Tr("Tip (optional, plain text, no links)", "Consejo (opcional, texto sin enlaces)")
    /**
     * Two %s slots; the limit that belongs with this counter is RatingsRules.TIP_MAX, 280, counted
     * in code points by tipLength.
     */
    val tipCounter = Tr("%s / %s", "%s / %s")
    val publicNote = Tr(
        "Your rating and tip are public under an anonymous handle (not your name or e-mail).",
        "Tu valoración y consejo son públicos con un alias anónimo (no tu nombre ni tu correo).",
    )
    val save = Tr("Save rating", "Guardar valoración")
    val delete = Tr("Delete my rating", "Eliminar mi valoración")

    // Tip states and reporting.
    val saved = Tr("Rating saved", "Valoración guardada")
    val deleted = Tr("Rating deleted", "Valoración eliminada")
    val reportedInstalled = Tr("Reported installed", "Instalado según el usuario")
    val reportedInstalledHint = Tr(
        "The launcher sent a file hash that the provider lists for this project. Hashes can be copied, so this is not proof.",
        "El launcher envió un hash de archivo que el proveedor lista para este proyecto. Los hashes se pueden copiar, así que no es una prueba.",
    )
    val hiddenTip = Tr(
        "Your tip was reported by several players and is no longer listed.",
        "Varios jugadores denunciaron tu consejo y ya no se muestra.",
    )
    val report = Tr("Report tip", "Denunciar consejo")
    val reportTitle = Tr("Report this tip?", "¿Denunciar este consejo?")
    /**
     * The number 3 is fixed text in both languages, not a %s slot.
     */
    val reportBody = Tr(
        "Tips reported by 3 players are hidden. Choose why:",
        "Los consejos denunciados por 3 jugadores se ocultan. Elige el motivo:",
    )
    /**
     * These four reasons follow the order of RatingsRules.REPORT_REASONS: spam, offensive,
     * misleading, other.
     */
    val reasonSpam = Tr("Spam or advertising", "Spam o publicidad")
    val reasonOffensive = Tr("Offensive", "Ofensivo")
    val reasonMisleading = Tr("Wrong or misleading", "Falso o engañoso")
    val reasonOther = Tr("Something else", "Otro motivo")
    val reported = Tr("Thanks, the tip was reported", "Gracias, el consejo fue denunciado")
    val loadError = Tr(
        "Could not load ratings: %s",
        "No se pudieron cargar las valoraciones: %s",
    )

    // Messages for the API error codes.
    val errLink = Tr("Tips cannot contain links, addresses, @ or invites.", "Los consejos no pueden contener enlaces, direcciones, @ ni invitaciones.")
    /**
     * Starting with errLink just above, these messages answer the API codes tip_contains_link,
     * tip_not_allowed, tip_too_long, tip_invalid_characters, file_not_from_project and
     * rate_limited in RatingsRules.errorText; any other code gets no text.
     */
    val errWords = Tr("Tips cannot contain offensive words.", "Los consejos no pueden contener palabras ofensivas.")
    /**
     * errorText fills this %s with TIP_MAX, giving "at most 280 characters".
     */
    val errLong = Tr("A tip can have at most %s characters.", "Un consejo puede tener como máximo %s caracteres.")
    val errCharacters = Tr("Tips cannot contain control or text-direction characters.", "Los consejos no pueden contener caracteres de control o de dirección del texto.")
    val errFile = Tr("The installed file does not belong to this project; choose another version or none.", "El archivo instalado no pertenece a este proyecto; elige otra versión o ninguna.")
    val errRate = Tr("Too many changes; try again later.", "Demasiados cambios; inténtalo más tarde.")
}
