/*
 * Holds the FPS analyser's titles and details as paired English and Spanish texts, one title and
 * one detail per cause, with two detail variants for shaders. Being an internal object, the copy
 * is one shared instance reachable only inside this module. Both texts of a pair must keep the
 * same %d/%s tokens in the same order, since one set of values fills either.
 */
package com.allavel.launcher.features.aiassist.fps

import com.allavel.launcher.i18n.Tr

/** The FPS analyser's user-facing copy; `%d`/`%s` tokens are filled in with runtime values. */
internal object FpsStrings {
    /**
     * The title has no tokens; only the detail takes a %s value.
     */
    val noOptTitle = Tr("No performance mods are installed", "No hay mods de rendimiento instalados")
    val noOptDetail = Tr("Mods like Sodium, Lithium and FerriteCore can double the frame rate on %s. Performance boost can set them up.", "Mods como Sodium, Lithium y FerriteCore pueden duplicar los fotogramas en %s. Mejora de rendimiento puede instalarlos.")
    /**
     * Filled with the current render distance; renderDetail's %d takes a suggested upper limit, so
     * the two values differ.
     */
    val renderTitle = Tr("Render distance is %d chunks", "La distancia de renderizado es de %d chunks")
    val renderDetail = Tr("Every extra chunk costs frames. %d or less is easier on most computers.", "Cada chunk extra cuesta fotogramas. %d o menos es más ligero para la mayoría de equipos.")
    val simulationTitle = Tr("Simulation distance is %d chunks", "La distancia de simulación es de %d chunks")
    val simulationDetail = Tr("Mobs and crops in far chunks keep ticking. Lower it to save CPU.", "Los mobs y cultivos de chunks lejanos siguen funcionando. Bájala para ahorrar CPU.")
    val shadersTitle = Tr("Shaders are on", "Los shaders están activados")
    val shadersDetail = Tr("Shader packs are the biggest single cost for most players. Turn them off to compare.", "Los paquetes de shaders son el mayor coste para la mayoría de jugadores. Desactívalos para comparar.")
    /**
     * Alternative to shadersDetail for integrated graphics; it takes no values either.
     */
    val shadersDetailIntegrated = Tr("Shader packs are very heavy on integrated graphics. Turn them off.", "Los paquetes de shaders son muy pesados en gráficos integrados. Desactívalos.")
    /**
     * Low and high memory each pair a title on the current value with a detail naming a suggested
     * amount in MB.
     */
    val memoryLowTitle = Tr("The game has only %d MB of memory", "El juego tiene solo %d MB de memoria")
    val memoryLowDetail = Tr("With this many mods, %d MB avoids stutters from memory cleaning.", "Con tantos mods, %d MB evita tirones por la limpieza de memoria.")
    /**
     * Takes two values in order: the game's memory first, then total RAM; for example 12000 and
     * 16000 read as 12000 MB of 16000 MB.
     */
    val memoryHighTitle = Tr("The game has %d MB of %d MB RAM", "El juego tiene %d MB de %d MB de RAM")
    val memoryHighDetail = Tr("Too much memory makes the system swap and the game stutter. %d MB is enough.", "Demasiada memoria hace que el sistema use el disco y el juego dé tirones. %d MB es suficiente.")
    val fabulousTitle = Tr("Graphics are set to Fabulous", "Los gráficos están en Fabuloso")
    val fabulousDetail = Tr("Fabulous is much slower than Fancy. Switch to Fancy.", "Fabuloso es mucho más lento que Detallado. Cambia a Detallado.")
    val heavyTitle = Tr("%s is known to be heavy", "%s es conocido por consumir mucho")
    val heavyDetail = Tr("This mod costs frames on many computers. Disable it to see the difference.", "Este mod cuesta fotogramas en muchos equipos. Desactívalo para ver la diferencia.")
    /**
     * The title takes a count of lag events and lagDetail the worst delay in milliseconds, both
     * integers for %d.
     */
    val lagTitle = Tr("Singleplayer fell behind %d times", "El modo un jugador se retrasó %d veces")
    val lagDetail = Tr("The built-in server could not keep up (worst: %d ms behind). Lower the simulation distance.", "El servidor integrado no pudo seguir el ritmo (peor caso: %d ms de retraso). Baja la distancia de simulación.")
    val gpuTitle = Tr("Integrated graphics: %s", "Gráficos integrados: %s")
    val gpuDetail = Tr("Integrated graphics are slow for Minecraft. Lower settings and use performance mods.", "Los gráficos integrados son lentos para Minecraft. Baja los ajustes y usa mods de rendimiento.")
    val vsyncTitle = Tr("VSync is on", "VSync está activado")
    val vsyncDetail = Tr("VSync caps the frame rate to your screen and can add input lag. Turn it off to test.", "VSync limita los fotogramas a tu pantalla y puede añadir retraso. Desactívalo para probar.")
    /**
     * Takes the core count as %d; coresDetail is fixed text.
     */
    val coresTitle = Tr("Only %d CPU cores", "Solo %d núcleos de CPU")
    val coresDetail = Tr("Few cores limit how fast chunks load. Keep render distance low.", "Pocos núcleos limitan la velocidad de carga de chunks. Mantén baja la distancia de renderizado.")
}
