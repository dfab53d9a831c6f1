/*
 * Holds the English and Spanish texts for the pack test matrix: the menu entry, dialog labels,
 * progress and summary messages, per-target result labels, and report column headers. Placeholders
 * are positional (%1$d, %2$s, …) wherever a text takes more than one argument, so both languages
 * read the arguments in the same order.
 */
package com.allavel.launcher.features.testlab.matrix

import com.allavel.launcher.i18n.Tr

internal object TestMatrixStrings {

    val menuItem = Tr(
        en = "Test on several versions…",
        es = "Probar en varias versiones…",
    )

    val title = Tr(
        en = "Pack test matrix",
        es = "Matriz de pruebas del pack",
    )

    val intro = Tr(
        en = "Launches temporary copies of this instance to the main menu, one target at a time, with each target's versions of the mods. Mods without a version for a target are left out of its copy. Your instance is not changed.",
        es = "Inicia copias temporales de esta instancia hasta el menú principal, un objetivo cada vez, con las versiones de los mods de cada objetivo. Los mods sin versión para un objetivo se quedan fuera de su copia. Tu instancia no cambia.",
    )

    val versions = Tr(
        en = "Minecraft versions",
        es = "Versiones de Minecraft",
    )

    val loaders = Tr(
        en = "Loaders",
        es = "Loaders",
    )

    /**
     * %1$d is the number of targets and %2$d the limit, so 4 and 8 give "4 targets (at most 8)".
     */
    val targetsCount = Tr(
        en = "%1\$d targets (at most %2\$d)",
        es = "%1\$d objetivos (como máximo %2\$d)",
    )

    /**
     * Singular wording with no slot for the count, so its only argument, %1$d, is the limit and
     * not the number of targets.
     */
    val targetsCountOne = Tr(
        en = "1 target (at most %1\$d)",
        es = "1 objetivo (como máximo %1\$d)",
    )

    val start = Tr(
        en = "Run tests",
        es = "Ejecutar pruebas",
    )

    /**
     * %1$s is the target's label, and %2$d and %3$d are its position and the total, so the second
     * of five reads "(2 of 5)".
     */
    val running = Tr(
        en = "Testing %1\$s (%2\$d of %3\$d)",
        es = "Probando %1\$s (%2\$d de %3\$d)",
    )

    /**
     * Takes a single unnumbered %s and has the same text as reportTitle.
     */
    val taskTitle = Tr(
        en = "Test matrix of %s",
        es = "Matriz de pruebas de %s",
    )

    /**
     * Takes the instance label, then three counts in the order passed, failed, not tested.
     */
    val done = Tr(
        en = "Test matrix of %1\$s: %2\$d passed, %3\$d failed, %4\$d not tested.",
        es = "Matriz de pruebas de %1\$s: %2\$d superadas, %3\$d fallidas, %4\$d sin probar.",
    )

    val passed = Tr(
        en = "Passed",
        es = "Superada",
    )

    val crashed = Tr(
        en = "Crashed",
        es = "Falló",
    )

    val timedOut = Tr(
        en = "Timed out",
        es = "Tiempo agotado",
    )

    val notTested = Tr(
        en = "Not tested",
        es = "Sin probar",
    )

    /**
     * %1$s names the loader and %2$s the Minecraft version it is missing for.
     */
    val noLoader = Tr(
        en = "No %1\$s for Minecraft %2\$s",
        es = "No hay %1\$s para Minecraft %2\$s",
    )

    val leftOut = Tr(
        en = "%d left out",
        es = "%d fuera",
    )

    val copyReport = Tr(
        en = "Copy report",
        es = "Copiar informe",
    )

    val reportTitle = Tr(
        en = "Test matrix of %s",
        es = "Matriz de pruebas de %s",
    )

    val target = Tr(
        en = "Target",
        es = "Objetivo",
    )

    val result = Tr(
        en = "Result",
        es = "Resultado",
    )

    val leftOutColumn = Tr(
        en = "Mods left out",
        es = "Mods fuera",
    )

    val waiting = Tr(
        en = "Waiting",
        es = "En espera",
    )
}
