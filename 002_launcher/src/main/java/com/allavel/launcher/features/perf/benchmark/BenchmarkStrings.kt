/*
 * Holds the benchmark screen's user-facing text as Tr pairs, each built from an English string
 * followed by its Spanish counterpart. Most members are fixed labels and messages, and intro
 * carries a %d placeholder for the pan length. The one function, lines, turns a run's set of
 * BenchmarkFlag values into the warning sentences to show. Callers pass in flags and get back
 * display text, so they need not check the flags themselves.
 */
package com.allavel.launcher.features.perf.benchmark

import com.allavel.launcher.i18n.Tr

/**
 * English and Spanish text for the benchmark, kept in one place.
 */
object BenchmarkStrings {
    val title = Tr("Benchmark", "Prueba de rendimiento")

    /** Formatted with the length of the pan in seconds. */
    val intro = Tr(
        "Spins the camera 360 degrees in a world for %d seconds and records frame rates. " +
            "Results stay on this computer; nothing is sent anywhere.",
        "Gira la cámara 360 grados en un mundo durante %d segundos y registra los " +
            "fotogramas por segundo. Los resultados se quedan en este equipo; no se envía nada.",
    )

    val run = Tr("Run benchmark", "Ejecutar prueba")

    val armed = Tr(
        "Benchmark armed: it starts on the next launch. Open a world and leave the keyboard " +
            "alone; the pan begins after a warm-up.",
        "Prueba preparada: empieza en el próximo inicio. Abre un mundo y no toques el teclado; " +
            "el giro empieza tras un calentamiento.",
    )

    val needClient = Tr(
        "Turn on the Allavel Client for this instance to run the benchmark.",
        "Activa el Allavel Client en esta instancia para ejecutar la prueba.",
    )

    val unsupported = Tr(
        "The benchmark is not available on Minecraft 1.8.9.",
        "La prueba no está disponible en Minecraft 1.8.9.",
    )

    val before = Tr("Before", "Antes")
    val after = Tr("After", "Después")
    val earlier = Tr("Earlier run", "Prueba anterior")
    val latest = Tr("Latest run", "Última prueba")

    val avg = Tr("Average FPS", "FPS medios")
    val low1 = Tr("1% low FPS", "FPS mínimos del 1 %")
    /**
     * The Spanish labels write the decimal with a comma and put a space before the percent sign,
     * as Spanish number formatting does.
     */
    val low01 = Tr("0.1% low FPS", "FPS mínimos del 0,1 %")

    val once = Tr(
        "Run it once, change something (for example apply Allavel Performance), " +
            "then run it again to compare.",
        "Ejecútala una vez, cambia algo (por ejemplo aplica Allavel Performance) y vuelve a " +
            "ejecutarla para comparar.",
    )

    /**
     * Worded without saying which run was held back, because lines uses this one sentence for both
     * CAPPED_BEFORE and CAPPED_AFTER.
     */
    val flagCapped = Tr(
        "VSync or a frame limit held a run back, so it shows the limit, not your PC.",
        "VSync o un límite de fotogramas frenó una prueba, así que muestra el límite y no tu PC.",
    )
    val flagRenderDistance = Tr(
        "The render distance differs between the runs.",
        "La distancia de renderizado es distinta entre las pruebas.",
    )
    val flagVersion = Tr(
        "The runs used a different Minecraft version or loader.",
        "Las pruebas usaron otra versión de Minecraft u otro cargador.",
    )
    val flagMods = Tr(
        "Mods were added or removed that the applied set does not explain.",
        "Se añadieron o quitaron mods que el conjunto aplicado no explica.",
    )
    val flagInterrupted = Tr(
        "A menu opened or the world closed during a run, which skews it.",
        "Se abrió un menú o se cerró el mundo durante una prueba, lo que la distorsiona.",
    )
    /**
     * One sentence covers three separate flags, and lines adds it once however many of them are
     * set.
     */
    val flagMinor = Tr(
        "The runs differ in length or client version, or the game's FPS counter disagreed with " +
            "the benchmark; read the numbers with care.",
        "Las pruebas difieren en duración o versión del cliente, o el contador de FPS del " +
            "juego no coincidió con la prueba; interpreta los números con cuidado.",
    )

    /** Sentences for a run's flags, in a fixed order. */
    fun lines(flags: Set<BenchmarkFlag>): List<Tr> = buildList {
        // Either capped flag, or both, adds flagCapped just once. The list order follows these
        // checks, not the order of the set, and an empty set gives an empty list.
        if (BenchmarkFlag.CAPPED_BEFORE in flags || BenchmarkFlag.CAPPED_AFTER in flags) add(flagCapped)
        if (BenchmarkFlag.RENDER_DISTANCE in flags) add(flagRenderDistance)
        if (BenchmarkFlag.VERSION in flags) add(flagVersion)
        if (BenchmarkFlag.MOD_SET in flags) add(flagMods)
        if (BenchmarkFlag.INTERRUPTED in flags) add(flagInterrupted)
        // The three lesser mismatches collapse into flagMinor at the end. For example, flags
        // {FPS_DISAGREES, VERSION} give [flagVersion, flagMinor].
        if (BenchmarkFlag.DIFFERENT_LENGTH in flags || BenchmarkFlag.CLIENT_VERSION in flags ||
            BenchmarkFlag.FPS_DISAGREES in flags
        ) {
            add(flagMinor)
        }
    }
}
