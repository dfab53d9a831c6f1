/*
 * Holds the user-visible texts of the instance Logs tab, each given as an English and a Spanish
 * text, grouped as tab and empty state, section labels, file reader and log sharing. Some texts
 * carry a %d or %s slot that the Logs view fills where it uses them, so each placeholder must stay
 * in both languages.
 */
package com.allavel.launcher.features.logs

import com.allavel.launcher.i18n.Tr

/**
 * User-visible strings of the instance Logs tab.
 */
internal object LogsStrings {
    val tab = Tr("Logs", "Registros")
    val empty = Tr("No logs yet", "Aún no hay registros")
    val emptyBody =
        Tr(
            "Game logs and crash reports of this instance appear here after it has been played.",
            "Los registros del juego y los informes de errores de esta instancia aparecen aquí después de jugar.",
        )
    val refresh = Tr("Refresh", "Actualizar")
    val openLogsFolder = Tr("Open logs folder", "Abrir carpeta de registros")

    // Sections.
    val file = Tr("Log file", "Archivo de registro")
    val crashReport = Tr("Crash report", "Informe de error")
    val archived = Tr("Archived", "Archivado")

    // File reader.
    val searchLog = Tr("Search in this log", "Buscar en este registro")
    /**
     * %d receives the count of lines left after the search filter, and the text is shown only
     * while a search is typed.
     */
    val matches = Tr("%d matching lines", "%d líneas coinciden")
    /**
     * %s receives a byte size already formatted by the viewer, not a raw number.
     */
    val truncated =
        Tr(
            "Showing the last %s of this log.",
            "Se muestran los últimos %s de este registro.",
        )
    /**
     * %s receives the read failure turned into display text.
     */
    val loadError = Tr("Could not read the log: %s", "No se pudo leer el registro: %s")
    val copyLog = Tr("Copy log", "Copiar registro")

    // mclo.gs sharing.
    val share = Tr("Share", "Compartir")
    /**
     * Replaces the Share label for as long as an upload is running.
     */
    val sharing = Tr("Uploading…", "Subiendo…")
    val shareTitle = Tr("Publish this log on mclo.gs?", "¿Publicar este registro en mclo.gs?")
    /**
     * %s receives the log file name; this warning is shown in the confirmation before any upload
     * starts.
     */
    val shareBody =
        Tr(
            "%s is uploaded to mclo.gs, a public log service: anyone with the link can read it, " +
                "and it cannot be deleted from the launcher. Access tokens and session IDs are removed " +
                "and your user folder is shown as ~, but the log can still contain your Minecraft name, " +
                "server addresses, your mod list and file paths.",
            "%s se sube a mclo.gs, un servicio público de registros: cualquiera con el enlace puede " +
                "leerlo y no se puede borrar desde el launcher. Se eliminan los tokens de acceso y los " +
                "ID de sesión y tu carpeta de usuario se muestra como ~, pero el registro aún puede " +
                "contener tu nombre de Minecraft, direcciones de servidores, tu lista de mods y rutas " +
                "de archivos.",
        )
    val publish = Tr("Publish", "Publicar")
    val sharedTitle = Tr("Log published", "Registro publicado")
    val sharedBody = Tr("The link was copied to the clipboard.", "El enlace se copió al portapapeles.")
    val copyLink = Tr("Copy link", "Copiar enlace")
    val shareFailed =
        Tr(
            "mclo.gs did not accept the log: %s",
            "mclo.gs no aceptó el registro: %s",
        )
}
