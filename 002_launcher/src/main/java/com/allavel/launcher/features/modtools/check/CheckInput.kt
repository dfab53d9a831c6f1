package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.game.loaders.LoaderType

/**
 * Roh-Eingang eines ModCheck-Laufs: Loader, Minecraft-Version, gescannte
 * Dateien und der Java-Stand.
 */
data class CheckInput(
    val loader: LoaderType,
    val minecraftVersion: String,
    /** Scan-Stand der Jars. */
    val files: List<ModFile>,
    /** Java-Stand — null, wenn nicht vorhanden. */
    val java: JavaStatus?,
    /** true wenn ein Java-Wechsel-Angebot per Button kommen darf. */
    val javaFixAllowed: Boolean = false,
)
