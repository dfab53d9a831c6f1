/*
 * Holds every player-facing text of the licence check, each as a Tr pair of an English and a
 * Spanish version; the warning lines match the LicenceProblem cases.
 */
package com.allavel.launcher.features.safety

import com.allavel.launcher.i18n.Tr

/**
 * Every licence-check line, in one place.
 */
object LicenceStrings {
    val title = Tr("Licence check", "Comprobación de licencias")
    val check = Tr("Check licences", "Comprobar licencias")
    val checking = Tr("Checking licences…", "Comprobando licencias…")
    val allClear = Tr("Every file that goes inside the pack may be shared.",
        "Todos los archivos que van dentro del pack se pueden compartir.")
    val intro =
        Tr("These files would be copied into the pack. Files downloaded from Modrinth or CurseForge by the importing launcher are fine and not listed.",
            "Estos archivos se copiarían dentro del pack. Los que el launcher que importa descarga de Modrinth o CurseForge no dan problemas y no se listan.")
    /**
     * Text for LicenceProblem.DISTRIBUTION_DISABLED.
     */
    val forbidden =
        Tr("The author turned off third-party distribution on CurseForge: do not bundle it.",
            "El autor desactivó la distribución por terceros en CurseForge: no lo incluyas.")
    /**
     * Text for LicenceProblem.ALL_RIGHTS_RESERVED.
     */
    val allRightsReserved = Tr("All rights reserved: ask the author before bundling it.",
        "Todos los derechos reservados: pide permiso al autor antes de incluirlo.")

    /**
     * Text for LicenceProblem.CUSTOM_LICENCE; both versions keep one %s, which must be filled
     * before showing.
     */
    val customLicence =
        Tr("Licence \"%s\": read it before bundling.", "Licencia \"%s\": léela antes de incluirlo.")

    /**
     * Text for LicenceProblem.UNKNOWN_ORIGIN.
     */
    val unknownOrigin =
        Tr("Not on Modrinth or CurseForge: make sure you may share it.",
            "No está en Modrinth ni en CurseForge: asegúrate de que puedes compartirlo.")
    /**
     * Both versions keep one %s that the caller fills in.
     */
    val failed =
        Tr("The licence check could not reach Modrinth or CurseForge: %s",
            "La comprobación de licencias no pudo contactar con Modrinth o CurseForge: %s")
}
