/*
 * Holds the English and Spanish text pairs for the instance-compare screens: the menu entry and
 * picker, section headings, row states, copy results and errors, and setting names. Each entry is
 * a Tr built from the English text followed by the Spanish one, with %s and %d placeholders left
 * for callers to fill. setting() maps each SettingKey to its label.
 */
package com.allavel.launcher.features.compare

import com.allavel.launcher.features.worlds.WorldsStrings
import com.allavel.launcher.i18n.Tr

object CompareStrings {
    val menuItem = Tr("Compare with…", "Comparar con…")
    /**
     * The %s takes one instance name, while title below takes two, one per side.
     */
    val pickTitle = Tr("Compare %s with", "Comparar %s con")
    val noOther = Tr("There is no other instance to compare with.", "No hay otra instancia con la que comparar.")

    val title = Tr("%s and %s", "%s y %s")
    val subtitle = Tr(
        "Mods, versions, configs and launch settings side by side",
        "Mods, versiones, configuraciones y ajustes de inicio lado a lado",
    )
    val onlyDifferences = Tr("Only differences", "Solo diferencias")

    val settings = Tr("Version and launch settings", "Versión y ajustes de inicio")
    val content = Tr("Mods and packs", "Mods y paquetes")
    val configs = Tr("Config files", "Archivos de configuración")

    val same = Tr("Same", "Igual")
    val different = Tr("Different", "Distinto")
    /**
     * Both language forms are the same dash.
     */
    val missing = Tr("—", "—")
    val copyRight = Tr("Copy to %s", "Copiar a %s")

    val comparing = Tr("Comparing…", "Comparando…")
    val identical = Tr("No differences.", "Sin diferencias.")
    val otherGame = Tr(
        "The two instances run different Minecraft versions or loaders: " +
            "mods copied across may not work.",
        "Las dos instancias usan versiones de Minecraft o loaders distintos: " +
            "los mods copiados pueden no funcionar.",
    )
    val truncated = Tr(
        "Only the first %d config files were compared.",
        "Solo se compararon los primeros %d archivos de configuración.",
    )

    /**
     * Reads as the copied item first, then the target instance.
     */
    val copied = Tr("Copied %s to %s.", "Se copió %s a %s.")
    val nothingToCopy = Tr("There is nothing to copy on that side.", "No hay nada que copiar en ese lado.")
    val folderPack = Tr(
        "Folder packs and linked files are not copied; copy them in the file manager.",
        "Los paquetes en carpeta y los archivos enlazados no se copian; cópialos con el explorador de archivos.",
    )
    val linkedConfig = Tr(
        "That instance's config folder is a shared link, so files are not copied into it.",
        "La carpeta de configuración de esa instancia es un enlace compartido, así que no se copian archivos en ella.",
    )
    /**
     * Reuses the worlds feature's text instead of a new pair; InstanceCompare.requireStopped
     * throws it when the copy target is running.
     */
    val closeGameFirst = WorldsStrings.closeGameFirst

    // Setting names.
    val allavelClient = Tr("Allavel Client", "Allavel Client")
    val memory = Tr("Memory", "Memoria")
    val jvmArgs = Tr("JVM arguments", "Argumentos de JVM")
    val java = Tr("Java", "Java")
    val window = Tr("Game window", "Ventana del juego")
    val version = Tr("Version", "Versión")

    val on = Tr("On", "Activado")
    val off = Tr("Off", "Desactivado")
    val defaultValue = Tr("Default", "Predeterminado")
    val disabledMark = Tr("%s (off)", "%s (desactivado)")
    /**
     * Arguments go in order: the different count, then a count and a name for one side, then a
     * count and a name for the other.
     */
    val counts = Tr(
        "%d different · %d only in %s · %d only in %s",
        "%d distintos · %d solo en %s · %d solo en %s",
    )

    /**
     * The when has no else branch, so a new SettingKey value fails to compile until it gets a
     * label here.
     */
    fun setting(key: SettingKey) = when (key) {
        SettingKey.VERSION -> version
        SettingKey.CLIENT -> allavelClient
        SettingKey.MEMORY -> memory
        SettingKey.JVM_ARGS -> jvmArgs
        SettingKey.JAVA -> java
        SettingKey.WINDOW -> window
    }
}
