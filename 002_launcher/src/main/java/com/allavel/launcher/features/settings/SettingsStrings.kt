/*
 * Holds the settings screen's user-facing texts as constants, each built by passing an English
 * text and then a Spanish text to Tr. The entries follow the screen's sections: appearance,
 * accounts, game defaults, downloads, Java runtimes, storage and about. Some texts carry format
 * placeholders, so callers must supply matching arguments.
 */
package com.allavel.launcher.features.settings

import com.allavel.launcher.i18n.Tr

/**
 * Marked internal, so these constants are visible only inside this module.
 */
internal object SettingsStrings {
    val title = Tr("Settings", "Ajustes")
    val subtitle = Tr("Appearance, accounts, game defaults and storage",
        "Apariencia, cuentas, valores del juego y almacenamiento")
    val appearance = Tr("Appearance", "Apariencia")
    val theme = Tr("Theme", "Tema")
    val themeSystem = Tr("System", "Sistema")
    val themeLight = Tr("Light", "Claro")
    val themeDark = Tr("Dark", "Oscuro")
    val language = Tr("Language", "Idioma")
    /**
     * Each of the two texts has one %s placeholder. When editing either text, keep the
     * placeholders the same in number, kind and order, because the same arguments are meant to fit
     * whichever text is used.
     */
    val languageAuto = Tr("Automatic (%s)", "Automático (%s)")
    /**
     * The Spanish text is identical to the English one, but it is still passed twice so that both
     * language slots are filled.
     */
    val languageBeta = Tr("%s (beta)", "%s (beta)")
    val languageMachineNote = Tr("Translated automatically; may contain mistakes.",
        "Traducido automáticamente; puede contener errores.")
    val accounts = Tr("Accounts", "Cuentas")
    val microsoftHint = Tr("Used to play Minecraft. Tokens are stored in your system keychain.",
        "Se usa para jugar a Minecraft. Los tokens se guardan en el llavero del sistema.")
    val noMicrosoft = Tr("No Microsoft account yet.", "Aún no hay cuenta de Microsoft.")
    val useAccount = Tr("Use", "Usar")
    val allavelHint = Tr("Used for Allavel Cloud, modules and Enzica. Sign-in opens your browser.",
        "Se usa para Allavel Cloud, módulos y Enzica. El inicio de sesión abre tu navegador.")
    val gameDefaults = Tr("Game defaults", "Valores del juego")
    val memory = Tr("Memory for instances without their own setting",
        "Memoria para instancias sin ajuste propio")
    val systemMemory = Tr("This computer has %s of memory.", "Este equipo tiene %s de memoria.")
    val defaultJvmArgs = Tr("Advanced: Java arguments", "Avanzado: argumentos de Java")
    val resetDefaults = Tr("Reset to defaults", "Restablecer valores predeterminados")
    val defaultJvmArgsHint = Tr("Applied to instances that have no JVM arguments of their own",
        "Se aplican a las instancias que no tienen argumentos propios")
    val showSnapshots = Tr("Show snapshots in version lists",
        "Mostrar snapshots en las listas de versiones")
    val downloads = Tr("Downloads", "Descargas")
    /**
     * %d takes an integer, so the argument must be a whole number: passing 4 yields "Parallel
     * downloads: 4".
     */
    val concurrentDownloads = Tr("Parallel downloads: %d", "Descargas en paralelo: %d")
    val java = Tr("Java runtimes", "Entornos de Java")
    /**
     * The Spanish text is split into two literals joined with +. The space at the end of the first
     * literal keeps "Mojang," separate from "Eclipse" when they are joined.
     */
    val javaHint = Tr(
        "Installed automatically per Minecraft version (Mojang builds, Eclipse Temurin as fallback).",
        "Se instalan automáticamente por versión de Minecraft (compilaciones de Mojang, " +
            "Eclipse Temurin como alternativa).",
    )
    val noRuntimes = Tr(
        "No runtimes installed yet. One is downloaded the first time you play.",
        "Aún no hay entornos instalados. Se descarga uno la primera vez que juegues.",
    )
    val storage = Tr("Storage", "Almacenamiento")
    val dataFolder = Tr("Data folder", "Carpeta de datos")
    val logsFolder = Tr("Launcher logs", "Registros del launcher")
    val trashFolder = Tr("Trash (deleted instances)", "Papelera (instancias eliminadas)")
    val about = Tr("About", "Acerca de")
    /**
     * Both texts expect one %s argument, which is placed after "Made by" or "Hecho por".
     */
    val aboutBody = Tr(
        "Made by %s. Not affiliated with Mojang Studios or Microsoft.",
        "Hecho por %s. Sin relación con Mojang Studios ni Microsoft.",
    )
    val website = Tr("Website", "Sitio web")
    val contact = Tr("Contact", "Contacto")
    val fontCredit = Tr(
        "Interface fonts: Inter and Unbounded (SIL Open Font License 1.1).",
        "Fuentes de la interfaz: Inter y Unbounded (SIL Open Font License 1.1).",
    )
}
