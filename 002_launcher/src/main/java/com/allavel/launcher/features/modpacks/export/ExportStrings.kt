/*
 * Holds the export feature's user-facing texts, each built from an English text followed by a
 * Spanish one. They are grouped into the menu entry, the export dialog, progress and result
 * reporting, and the message shown while the feature is off.
 */
package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.i18n.Tr

/** Strings of the export feature. */
object ExportStrings {
    // Menu entry.
    val menuItem = Tr("Export…", "Exportar…")
    val otherFormats = Tr("Modrinth, CurseForge, Prism…", "Modrinth, CurseForge, Prism…")

    // Instance export dialog.
    val title = Tr("Export instance", "Exportar instancia")
    val format = Tr("Format", "Formato")
    /**
     * The extensions named here match ExportFormat: MRPACK writes .mrpack, while CURSEFORGE and
     * PRISM both write .zip.
     */
    val formatMrpack = Tr("Modrinth pack (.mrpack)", "Pack de Modrinth (.mrpack)")
    val formatCurseForge = Tr("CurseForge pack (.zip)", "Pack de CurseForge (.zip)")
    val formatPrism = Tr("Prism Launcher / MultiMC instance (.zip)", "Instancia de Prism Launcher / MultiMC (.zip)")
    val include = Tr("Include", "Incluir")
    val worlds = Tr("Worlds", "Mundos")
    val configs = Tr("Configs", "Configuraciones")
    val resourcePacks = Tr("Resource packs", "Paquetes de recursos")
    val shaderPacks = Tr("Shader packs", "Shaders")
    /**
     * Goes with ExportOptions.options, for which ExportSelection adds options.txt, optionsof.txt
     * and optionsshaders.txt when each exists as a regular file.
     */
    val options = Tr("Game options (options.txt)", "Opciones del juego (options.txt)")
    /**
     * Goes with ExportOptions.includeUnlistedMods, which is off by default.
     */
    val unlisted = Tr(
        "Put mods that are not on CurseForge into overrides (only if their licence allows sharing them)",
        "Poner en overrides los mods que no están en CurseForge (solo si su licencia permite compartirlos)",
    )
    /**
     * ExportSelection always collects top-level .jar files of the mods folder and otherwise reads
     * only the config, resource pack, shader pack, saves and option-file paths.
     */
    val modsNote = Tr(
        "Mods are always included. Logs, screenshots, accounts and launcher data are never exported.",
        "Los mods siempre se incluyen. Los registros, capturas, cuentas y datos del launcher nunca se exportan.",
    )
    val name = Tr("Pack name", "Nombre del pack")
    val version = Tr("Version", "Versión")
    val author = Tr("Author", "Autor")
    val export = Tr("Export", "Exportar")
    val saveTitle = Tr("Save exported instance", "Guardar instancia exportada")

    // Task reporting.
    val taskTitle = Tr("Exporting %s", "Exportando %s")
    val collecting = Tr("Collecting files", "Reuniendo archivos")
    val lookingUp = Tr("Looking up mods", "Buscando mods")
    val writing = Tr("Writing archive", "Escribiendo archivo")
    /**
     * Placeholders are the name, then two counts: "Pack", 3 and 2 give "Exported Pack: 3
     * referenced, 2 stored."
     */
    val done = Tr("Exported %s: %d referenced, %d stored.", "Exportado %s: %d referenciados, %d guardados.")
    val skipped = Tr(
        "Left out %d files that are not on CurseForge: %s.",
        "Se omitieron %d archivos que no están en CurseForge: %s.",
    )
    /**
     * The %s takes the reason the lookup failed.
     */
    val lookupFailed = Tr(
        "CurseForge could not be reached (%s); unknown mods were treated as not listed.",
        "No se pudo contactar con CurseForge (%s); los mods desconocidos se trataron como no listados.",
    )

    val betaOff = Tr(
        "Turn on \"Export instances\" in Settings › Beta features first.",
        "Activa primero \"Exportar instancias\" en Ajustes › Funciones beta.",
    )
}
