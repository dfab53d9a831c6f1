/*
 * Gathers the labels of the playtime statistics page into one object, each pairing an English text
 * with its Spanish counterpart in the same argument order, so the page reads named fields instead
 * of literal strings.
 */
package com.allavel.launcher.features.playtime

import com.allavel.launcher.i18n.Tr

/** Textos localizados de la página de estadísticas. `%s` se sustituye por el valor. */
object PlaytimeStrings {
    val title = Tr("Stats", "Estadísticas")
    val subtitle = Tr("Your playtime, recorded on this PC only", "Tu tiempo de juego, guardado solo en este PC")
    val today = Tr("Today", "Hoy")
    val last7 = Tr("Last 7 days", "Últimos 7 días")
    val weeks = Tr("Last 8 weeks", "Últimas 8 semanas")
    val perInstance = Tr("Per instance", "Por instancia")
    val perInstanceHint = Tr("All-time playtime of each instance.", "Tiempo total de juego de cada instancia.")
    val perServer = Tr("Per server", "Por servidor")
    /**
     * The three ways of joining a server appear in the same order in both languages.
     */
    val perServerHint = Tr("Servers joined from the launcher (Play on a server, friends, Hosting).",
        "Servidores a los que entraste desde el launcher (jugar en un servidor, amigos, Hosting).")
    val noServers = Tr("No server joined from the launcher yet.", "Aún no has entrado a ningún servidor desde el launcher.")
    val noPlaytime = Tr("No playtime yet. Play an instance and it shows up here.",
        "Aún no hay tiempo de juego. Juega una instancia y aparecerá aquí.")
    /**
     * This is the only entry with a placeholder, and both variants keep exactly one %s so the same
     * value fills either.
     */
    val totalAll = Tr("All instances: %s", "Todas las instancias: %s")
}
