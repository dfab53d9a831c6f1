/*
 * Holds the English and Spanish text for the recommendations view: a title, a hint about how the
 * ranking is built, and short reason labels whose %s slot is filled in with a name or version.
 */
package com.allavel.launcher.features.servers.recommend

import com.allavel.launcher.i18n.Tr

internal object RecommendStrings {
    val title = Tr(en = "Recommended for you", es = "Recomendados para ti")
    val hint = Tr(
        en = "Ranked on this computer from your instances, the versions you play and your language. " +
            "The server lists only see a normal search (most players, and your most played version).",
        es = "Ordenados en este ordenador según tus instancias, las versiones que juegas y tu idioma. " +
            "Las listas de servidores solo ven una búsqueda normal (más jugadores y tu versión más jugada).",
    )

    // Reason labels.
    val haveInstance = Tr(en = "You have %s", es = "Tienes %s")
    /**
     * Reads the same as haveInstance, so both reasons show identical wording to the player.
     */
    val haveModpack = Tr(en = "You have %s", es = "Tienes %s")
    /**
     * Used when the modpack is present locally but not at this exact version.
     */
    val haveModpackOther = Tr(en = "You have %s (other version)", es = "Tienes %s (otra versión)")
    val playsVersion = Tr(en = "You play %s", es = "Juegas a la %s")
    val english = Tr(en = "English", es = "Inglés")
    val spanish = Tr(en = "Spanish", es = "Español")
    /**
     * A separate label from spanish, for a country match rather than a language match.
     */
    val spanishCountry = Tr(en = "Spanish-speaking country", es = "País hispanohablante")
    val popular = Tr(en = "%s online", es = "%s conectados")
}
