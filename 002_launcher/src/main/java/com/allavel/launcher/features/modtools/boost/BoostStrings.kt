/*
 * Defines the boost feature's user-facing texts as named values, each built from an English text
 * followed by a Spanish one. The why… values describe what each optimization mod does, and the
 * rest label the boost actions and messages. Several texts carry format placeholders that callers
 * must fill in order.
 */
package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.i18n.Tr

object BoostStrings {
    val whySodium = Tr("Modern renderer: much higher frame rates.", "Renderizador moderno: muchos más FPS.")
    val whyEmbeddium = Tr("Sodium's renderer for Forge/NeoForge: much higher frame rates.", "El renderizador de Sodium para Forge/NeoForge: muchos más FPS.")
    val whyLithium = Tr("Faster game logic (ticks, AI, physics) without changing behaviour.", "Lógica del juego más rápida (ticks, IA, física) sin cambiar el comportamiento.")
    val whyFerrite = Tr("Cuts memory use.", "Reduce el uso de memoria.")
    val whyModernFix = Tr("Faster startup and lower memory use, fixes many slowdowns.", "Arranque más rápido y menos memoria; corrige muchas ralentizaciones.")
    val whyImmediatelyFast = Tr("Faster drawing of HUD, text and entities.", "Dibuja más rápido el HUD, el texto y las entidades.")
    val whyEntityCulling = Tr("Skips rendering entities and block entities you can't see.", "No dibuja entidades ni bloques con entidad que no ves.")
    val whyKrypton = Tr("Optimized networking. Rarely needed on clients, so it is off by default.", "Red optimizada. Pocas veces hace falta en el cliente, por eso está desactivado.")
    val whyIndium = Tr("Needed by mods that use the Fabric Rendering API with this Sodium version.", "Necesario para mods que usan la Fabric Rendering API con esta versión de Sodium.")

    /** Label of the restore point taken before the boost is applied. */
    const val POINT_LABEL = "Before Allavel Performance"
    val title = Tr("Allavel Performance for %s", "Allavel Performance para %s")
    val undo = Tr("Undo", "Deshacer")
    val undone = Tr("Allavel Performance undone for %s", "Allavel Performance deshecho en %s")
    /**
     * Callers must pass an integer first and then a string, because both language variants put %d
     * before %s.
     */
    val installing = Tr("Installing %d optimization mods into %s", "Instalando %d mods de optimización en %s")
}
