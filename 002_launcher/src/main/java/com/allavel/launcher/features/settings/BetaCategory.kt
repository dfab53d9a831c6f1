/*
 * Defines the groups that beta features are sorted into, each with a bilingual title given English
 * first. BetaFeature.category() picks one constant per feature and falls back to LAUNCHER for any
 * feature it does not name.
 */
package com.allavel.launcher.features.settings

import com.allavel.launcher.i18n.Tr

/**
 * Las categorías en que se agrupan las funciones beta, con su título.
 */
enum class BetaCategory(val title: Tr) {
    WORLDS_BACKUPS(
        Tr("Worlds and backups", "Mundos y copias"),
    ),
    INSTANCES(
        Tr("Instances and modpacks", "Instancias y modpacks"),
    ),
    MODS(
        Tr("Mods and discovery", "Mods y descubrimiento"),
    ),
    PACK_AUTHORS(
        Tr("Pack authors and modules", "Autores de packs y módulos"),
    ),
    PERFORMANCE(
        Tr("Performance and storage", "Rendimiento y almacenamiento"),
    ),
    /**
     * This is the only category whose features all come from one when branch that mixes
     * AI-prefixed names with CRASH_KB.
     */
    ENZICA(
        Tr("Enzica AI", "Enzica IA"),
    ),
    FRIENDS(
        Tr("Friends and social", "Amigos y social"),
    ),
    HOSTING(
        Tr("Hosting and servers", "Alojamiento y servidores"),
    ),
    SAFETY(
        Tr("Safety and privacy", "Seguridad y privacidad"),
    ),
    INTERFACE(
        Tr("Interface and accessibility", "Interfaz y accesibilidad"),
    ),
    /**
     * LAUNCHER is the else result of category(), so it collects every feature not named there as
     * well as any added to BetaFeature without a branch.
     */
    LAUNCHER(
        Tr("Launcher and sync", "Launcher y sincronización"),
    ),
}
