/*
 * Holds the updater's user-facing messages as Tr pairs, English first and Spanish second. Callers
 * fill each `%s` in order, so both texts of a pair must keep the same number and order of
 * placeholders, and any edit to one language needs the same edit to the other.
 */
package com.allavel.launcher.core.update

import com.allavel.launcher.i18n.Tr

/**
 * Bilingual (English, Spanish) texts for the updater. Versions and other values are passed as args.
 */
object UpdateStrings {
    /** `%s` is the newer version. */
    val available = Tr("Allavel Launcher %s is available", "Allavel Launcher %s está disponible")
    /** `%s` is the installed version. */
    val upToDate = Tr("Allavel Launcher is up to date (%s).", "Allavel Launcher está actualizado (%s).")
    /** No update is published for this platform yet. */
    val nothingForPlatform = Tr(
        "No update is published for this system yet.",
        "Aún no hay una actualización publicada para este sistema.",
    )

    /**
     * Takes no argument, so no reason is shown with this failure.
     */
    val checkFailed = Tr("Could not check for updates", "No se pudo buscar actualizaciones")
    /**
     * Takes one `%s`, placed after the product name as in `available`.
     */
    val downloading = Tr("Downloading Allavel Launcher %s", "Descargando Allavel Launcher %s")
    /**
     * Takes no argument.
     */
    val verifying = Tr("Verifying the download…", "Verificando la descarga…")
    /**
     * Takes no argument. The text tells the user the file was already deleted and nothing was
     * installed.
     */
    val hashMismatch = Tr(
        "The downloaded update did not match its published SHA-256 and was deleted. Nothing was installed.",
        "La actualización descargada no coincide con su SHA-256 publicado y se eliminó. No se instaló nada.",
    )
    /**
     * Follows the same rule as `hashMismatch`, for a size check instead of a hash check.
     */
    val sizeMismatch = Tr(
        "The downloaded update has the wrong size and was deleted. Nothing was installed.",
        "La actualización descargada tiene un tamaño incorrecto y se eliminó. No se instaló nada.",
    )
    /**
     * Takes no argument. One text covers both an absent signature and a bad one, just as
     * UpdateSignature.verify returns false for both.
     */
    val unsigned = Tr(
        "The update information could not be verified (missing or invalid signature) and was ignored.",
        "No se pudo verificar la información de la actualización (firma ausente o no válida) y se ignoró.",
    )
    /**
     * Takes two arguments in a fixed order: the offered version first, then the installed one. For
     * example, offering 1.2 over 1.3 reads "Refused: 1.2 is not newer than the installed 1.3.";
     * the Spanish text uses the same order.
     */
    val notNewer = Tr(
        "Refused: %s is not newer than the installed %s.",
        "Rechazada: %s no es más reciente que la %s instalada.",
    )
    /**
     * Takes no argument, so the refused URL itself is never shown to the user.
     */
    val urlRefused = Tr(
        "The update URL is not an Allavel download and was refused.",
        "La URL de la actualización no es una descarga de Allavel y se rechazó.",
    )
    /**
     * Takes no argument.
     */
    val devBuild = Tr(
        "Updates install only in the installed launcher, not in a development run.",
        "Las actualizaciones solo se instalan en el launcher instalado, no en una ejecución de desarrollo.",
    )

    /**
     * Takes one `%s`, the reason the installer could not start.
     */
    val startFailed = Tr("Could not start the installer: %s", "No se pudo iniciar el instalador: %s")

    /** `%s` is the version now installed. */
    val updated = Tr(
        "Allavel Launcher was updated to %s.",
        "Allavel Launcher se actualizó a %s.",
    )

    /** Args: the new version, the `msiexec` exit code and the install log. */
    val installFailed = Tr(
        "The update to %s did not install (msiexec exit code %s). Log: %s",
        "La actualización a %s no se instaló (código de salida de msiexec %s). Registro: %s",
    )

    /** Args: the new version, then the version still installed. */
    val installCancelled = Tr(
        "The update to %s was cancelled. You are still on %s.",
        "Se canceló la actualización a %s. Sigues con %s.",
    )

    /** `%s` is the command that updates the Flatpak. */
    val managedByFlatpak = Tr(
        "This copy was installed with Flatpak, so Flatpak updates it. Use your software center or run: %s",
        "Esta copia se instaló con Flatpak, así que Flatpak la actualiza. Usa tu centro de software o ejecuta: %s",
    )

    /** `%s` is the read-only location. */
    val appImageNotWritable = Tr(
        "This AppImage cannot be replaced (%s is read-only). Download the new AppImage from downloads.example instead.",
        "Esta AppImage no se puede reemplazar (%s es de solo lectura). Descarga la nueva AppImage desde downloads.example.",
    )

    /**
     * Takes no argument, unlike `managedByFlatpak`, which includes the command to run.
     */
    val managedByRpm = Tr(
        "This copy was installed from an rpm package, so it does not update itself. Download the new .rpm from downloads.example and install it with your package manager.",
        "Esta copia se instaló desde un paquete rpm, así que no se actualiza sola. Descarga el nuevo .rpm desde downloads.example e instálalo con tu gestor de paquetes.",
    )

    /** `%s` is the reason. */
    val appImageReplaceFailed = Tr(
        "Could not replace the AppImage: %s. Nothing was changed.",
        "No se pudo reemplazar la AppImage: %s. No se cambió nada.",
    )
}
