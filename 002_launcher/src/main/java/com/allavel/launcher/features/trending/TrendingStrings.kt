/*
 * Holds the trending feature's fixed label pairs, an English text then a Spanish one, one pair per
 * rendered label.
 */
package com.allavel.launcher.features.trending

import com.allavel.launcher.i18n.Tr

/** The labels the feature renders, in the project's bilingual [Tr] style. */
object TrendingStrings {
    val title: Tr = Tr("Trending among Lumora players", "Tendencias entre jugadores de Lumora")
    /**
     * Both texts carry one %d slot for the weekly count, so editing one should keep the slot in
     * the other.
     */
    val installs: Tr = Tr("%d installs this week", "%d instalaciones esta semana")
    val share: Tr = Tr("Share anonymous install counts", "Compartir recuentos anónimos de instalaciones")
    /**
     * The hint describes the one-way weekly code, which is the sha256 ticket TrendingRules builds
     * from install, week, provider and project.
     */
    val shareHint: Tr =
        Tr(
            "When you install a mod, pack or modpack, the launcher sends its project and a one-way code that changes every week, so it is counted once. No account, name, computer id or address is sent with it.",
            "Cuando instalas un mod, un paquete o un modpack, el launcher envía su proyecto y un código de un solo sentido que cambia cada semana, para contarlo una vez. No se envía ninguna cuenta, nombre, identificador del ordenador ni dirección.",
        )
    val card: Tr = Tr("Trending", "Tendencias")
}
