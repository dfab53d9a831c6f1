/*
 * Holds the modpack update screens' texts as fixed values, each built by passing an English and a
 * Spanish version to Tr. Placeholders use positional format syntax, so callers must pass arguments
 * in the order and of the type that each pattern names. No state is kept beyond these values.
 */
package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.i18n.Tr

// User-facing strings for the modpack update UI.
object ModpackUpdateStrings {
    val modpack = Tr("Modpack", "Modpack")

    /**
     * Both languages share one pattern, two strings joined by a middle dot; the escaped dollar
     * sign keeps Kotlin from reading it as a string template.
     */
    val installedFrom =
        Tr("%1\$s \u00b7 %2\$s", "%1\$s \u00b7 %2\$s")

    /**
     * Takes one string argument, for example the version on offer.
     */
    val updateAvailable =
        Tr("Update available: %s", "Actualización disponible: %s")

    val upToDate = Tr("Up to date", "Al día")
    val checking = Tr(
        "Checking for pack updates…",
        "Buscando actualizaciones del pack…",
    )
    val checkFailed =
        Tr("Couldn't check for pack updates: %s",
            "No se pudo buscar actualizaciones del pack: %s")

    val update = Tr("Update", "Actualizar")
    val versions = Tr("Versions", "Versiones")
    val chooseVersion = Tr("Modpack versions", "Versiones del modpack")
    val current = Tr("Installed", "Instalada")
    val latest = Tr("Latest", "Última")
    val updateTo = Tr("Update to %s", "Actualizar a %s")
    val switchTo = Tr("Switch to %s", "Cambiar a %s")

    /**
     * Joins two strings with an arrow, so the arguments 1.0 and 1.1 give "1.0 → 1.1" in either
     * language.
     */
    val fromTo =
        Tr("%1\$s \u2192 %2\$s", "%1\$s \u2192 %2\$s")

    /**
     * The single argument is a Minecraft version, placed before a warning about moving worlds
     * between game versions.
     */
    val otherMinecraft =
        Tr(
            "Minecraft %s: this changes the instance's game version. " +
                "Worlds opened in a newer version may not load in an older one.",
            "Minecraft %s: esto cambia la versión del juego de la instancia. " +
                "Los mundos abiertos en una versión más nueva pueden no cargar en una más antigua.",
        )

    val keepsYourChanges = Tr(
        "Files you added, changed or locked stay as they are. Replaced files go to the " +
            "launcher trash. Saves, screenshots and options.txt are never touched.",
        "Los archivos que añadiste, cambiaste o bloqueaste se quedan como están. Los archivos " +
            "reemplazados van a la papelera del launcher. Las partidas, capturas y " +
            "options.txt nunca se tocan.",
    )
    val changelogs = Tr("Changes", "Cambios")
    val noVersions = Tr("No versions found.", "No se encontraron versiones.")
    val next = Tr("Next", "Siguiente")

    /**
     * Takes two strings in this order: the pack, then the target version.
     */
    val updating =
        Tr("Updating %1\$s to %2\$s", "Actualizando %1\$s a %2\$s")
    val applying = Tr("Replacing pack files…", "Reemplazando archivos del pack…")
    /**
     * Needs five arguments: two strings, then three integers for the %d conversions. For example,
     * Pack, 1.2, 40, 3 and 2 give "Pack is now on 1.2 (40 files updated, 3 removed, 2 of your
     * changes kept)".
     */
    val updated =
        Tr(
            "%1\$s is now on %2\$s (%3\$d files updated, %4\$d removed, %5\$d of your changes kept)",
            "%1\$s ahora está en %2\$s (%3\$d archivos actualizados, %4\$d eliminados, " +
                "%5\$d cambios tuyos conservados)",
        )

    /**
     * Has no placeholders, so it is shown as it stands.
     */
    val noManifest = Tr(
        "This instance has no record of the files its modpack installed (it was " +
            "installed by an older launcher version), so it can't be updated safely. " +
            "Install the new version as a new instance instead.",
        "Esta instancia no tiene registro de los archivos que instaló su modpack " +
            "(se instaló con una versión anterior del launcher), así que no se puede " +
            "actualizar de forma segura. Instala la nueva versión como una instancia nueva.",
    )
    val noPackDownload = Tr(
        "This pack version has no file the launcher can download.",
        "Esta versión del pack no tiene un archivo que el launcher pueda descargar.",
    )
    val running = Tr(
        "Close the game before updating its modpack.",
        "Cierra el juego antes de actualizar su modpack.",
    )
}
