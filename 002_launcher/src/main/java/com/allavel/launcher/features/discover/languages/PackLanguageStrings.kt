/*
 * Holds the English and Spanish texts for the modpack language filter and for a pack's language
 * details, each pair wrapped in a Tr. Entries with placeholders are format templates that callers
 * fill with counts or a language name.
 */
package com.allavel.launcher.features.discover.languages

import com.allavel.launcher.i18n.Tr

/** Los textos del selector de idioma, en ingles y castellano. */
object PackLanguageStrings {
    val language = Tr("Language", "Idioma")

    val anyLanguage = Tr("Any language", "Cualquier idioma")

    /**
     * The 90% figure is written into both texts, so changing it means editing both.
     */
    val filterHint = Tr(
        "Modpacks whose mods with text are at least 90% translated",
        "Modpacks con al menos el 90% de sus mods con texto traducidos",
    )

    /**
     * The first placeholder is the modpack count and the second is the language. The backslash
     * keeps Kotlin from reading $ as a string template.
     */
    val matching = Tr(
        "%1\$s modpacks in %2\$s",
        "%1\$s modpacks en %2\$s",
    )

    /**
     * This is the singular form of matching, with the count fixed at 1 and only the language left
     * to fill.
     */
    val matchingOne = Tr(
        "1 modpack in %s",
        "1 modpack en %s",
    )

    val checking = Tr(
        "Checking the languages of %s modpacks…",
        "Comprobando los idiomas de %s modpacks…",
    )

    val unavailable = Tr(
        "Language data is unavailable right now, so all modpacks are shown.",
        "Los datos de idioma no están disponibles ahora, así que se muestran todos los modpacks.",
    )

    val noMatchesTitle = Tr(
        "No modpacks in %s yet",
        "Aún no hay modpacks en %s",
    )

    val noMatchesBody = Tr(
        "None of the modpacks checked so far are translated enough. Search more or pick another language.",
        "Ninguno de los modpacks comprobados hasta ahora está lo bastante traducido. Busca más o elige otro idioma.",
    )

    val searchMore = Tr("Search more modpacks", "Buscar más modpacks")

    val languages = Tr("Languages", "Idiomas")

    val checkingPack = Tr(
        "Checking which languages this pack's mods include…",
        "Comprobando qué idiomas incluyen los mods de este pack…",
    )

    /**
     * The first placeholder is the number of mods checked so far and the second is the total.
     */
    val progress = Tr(
        "%1\$s of %2\$s mods checked",
        "%1\$s de %2\$s mods comprobados",
    )

    val packUnavailable = Tr(
        "Language data is not available for this modpack.",
        "No hay datos de idioma para este modpack.",
    )

    val basedOn = Tr(
        "Share of the %s mods with text that are translated",
        "Parte de los %s mods con texto que están traducidos",
    )

    /**
     * The placeholder is a count of mods.
     */
    val unknownMods = Tr(
        "%s mods could not be checked",
        "%s mods no se pudieron comprobar",
    )

    val noText = Tr(
        "This pack's mods add no text of their own, so every Minecraft language works.",
        "Los mods de este pack no añaden texto propio, así que funcionan todos los idiomas de Minecraft.",
    )

    /**
     * The placeholder is how many entries are left out of the visible list.
     */
    val more = Tr("+%s more", "+%s más")

    val supported = Tr("Supported", "Compatible")
}
