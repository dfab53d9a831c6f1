/*
 * Holds the wording for moving a cloud server's world into a local instance, with each entry
 * giving its English text first and its Spanish text second. Entries with %s carry slots for
 * values.
 */
package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.i18n.Tr

// Strings for moving a cloud server's world into a local instance.
object CloudTransferStrings {
    val versionNote = Tr(
        "Pick an instance with the server's Minecraft version (and its mods, for a modded " +
            "server), or the world may not load.",
        "Elige una instancia con la versión de Minecraft del servidor (y sus mods, si es un " +
            "servidor con mods), o puede que el mundo no cargue.",
    )
    val pickInstance = Tr("Add the world to which instance?", "¿A qué instancia añadir el mundo?")
    val noInstances = Tr("Create an instance first.", "Crea una instancia primero.")
    val worldName = Tr("World name", "Nombre del mundo")
    /**
     * The single %s slot takes one value, and the Spanish text keeps exactly that one slot.
     */
    val downloadingBackup =
        Tr("Downloading the backup of %s", "Descargando la copia de %s")
    val openInstance = Tr("Open instance", "Abrir instancia")

    val playInSingleplayer = Tr("Play in singleplayer", "Jugar en un jugador")
    val noWorldInBackup = Tr(
        "This backup has no world (no level.dat found).",
        "Esta copia no tiene ningún mundo (no se encontró level.dat).",
    )
    /**
     * Both texts hold two %s slots in the same order, so a change to one language's wording must
     * keep that order or be made in both.
     */
    val backupAdded =
        Tr(
            "%s was added to %s. Find it in Singleplayer.",
            "%s se añadió a %s. Búscalo en Un jugador.",
        )
    val backup = Tr("Backup", "Copia de seguridad")
    val noBackups = Tr(
        "This server has no finished backups yet.",
        "Este servidor aún no tiene copias terminadas.",
    )
}
