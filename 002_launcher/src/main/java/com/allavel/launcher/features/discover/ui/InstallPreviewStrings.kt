/*
 * Collects the install preview's fixed labels and format patterns, each given as an English text
 * followed by its Spanish text. The patterns carry %s slots that are filled by position, so both
 * languages must keep the same slot order.
 */
package com.allavel.launcher.features.discover.ui

import com.allavel.launcher.i18n.Tr

internal object InstallPreviewStrings {
    /**
     * Plain label with no slots; the trailing ellipsis is a single character in both texts.
     */
    val checking = Tr("Checking dependencies…", "Comprobando dependencias…")
    val alsoInstallsTitle = Tr("Also installs", "También instala")

    /** %s = titles. */
    val alsoInstalls = Tr("Also installs: %s", "También instala: %s")

    /** %s = parent mod title. */
    val neededBy = Tr("needed by %s", "la necesita %s")

    /** %s = installed version number. */
    val updatesFrom = Tr("updates the installed %s", "actualiza la versión instalada %s")

    val alreadyTitle = Tr("Already installed (kept)", "Ya instaladas (se conservan)")

    /**
     * Takes one %s slot, the source name, in both texts.
     */
    val fromSource = Tr("installed from %s", "instalada desde %s")
    val missingTitle = Tr("Missing dependency", "Falta una dependencia")
    /**
     * Three %s slots are filled left to right in both languages, so one argument list serves
     * either text; the third slot names the mod that may not start.
     */
    val missingRow = Tr(
        "No version for Minecraft %s with %s; %s may not start without it.",
        "No hay versión para Minecraft %s con %s; puede que %s no arranque sin ella.",
    )
    val installAnyway = Tr("Install anyway without it", "Instalar de todos modos sin ella")
    /**
     * Section title for extras that are installed only when ticked; it takes no arguments.
     */
    val optionalTitle = Tr("Optional (not installed unless ticked)", "Opcionales (solo se instalan si las marcas)")

    /** %s = parent mod title. */
    val suggestedBy = Tr("suggested by %s", "la sugiere %s")
    /**
     * Fixed sentence with no slots.
     */
    val noDependencies = Tr("Nothing else is needed.", "No hace falta nada más.")
    /**
     * Standalone note with no slots.
     */
    val rangeNote = Tr(
        "If a new mod needs a newer version of an installed one, that mod is updated in the same step.",
        "Si un mod nuevo necesita una versión más reciente de uno instalado, ese mod se actualiza en el mismo paso.",
    )

    /** %s = project title, %s = version number, %s = instance name. */
    val rootInstalled = Tr(
        "%s %s is already installed in %s. Nothing will be downloaded.",
        "%s %s ya está instalado en %s. No se descargará nada.",
    )

    /** %s = project title, %s = instance name, %s = source. */
    val rootInstalledOther = Tr(
        "%s is already installed in %s (the same file, from %s). Nothing will be downloaded.",
        "%s ya está instalado en %s (el mismo archivo, desde %s). No se descargará nada.",
    )

    /** %s = project title. */
    val reinstallNote = Tr("Downloads %s again and replaces the installed file.", "Descarga %s de nuevo y sustituye el archivo instalado.")
    /**
     * Status label with no slots, unlike installedVia, which takes one value.
     */
    val updateAvailable = Tr("Update available", "Actualización disponible")
    val installedDisabled = Tr("Installed (disabled)", "Instalado (desactivado)")

    /**
     * Exactly one %s follows the middle dot in both texts.
     */
    val installedVia = Tr("Installed · %s", "Instalado · %s")
    val update = Tr("Update", "Actualizar")
    val openContent = Tr("Open in Content tab", "Abrir en la pestaña Contenido")

    /** %s = project title. */
    val moreFor = Tr("More options for %s", "Más opciones para %s")

    /** %s = project title, %s = instance name. */
    val statusFor = Tr("%s in %s", "%s en %s")

    /** %s = instance name. */
    val badgeHint = Tr(
        "“Installed” shows what is in %s. Pick an instance to check another one.",
        "«Instalado» muestra lo que hay en %s. Elige una instancia para comprobar otra.",
    )
}
