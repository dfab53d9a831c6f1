/*
 * Keeps the update feature's fixed interface texts as properties of one Kotlin object, which is
 * created once on first use and shared by every caller. Each property passes an English text and
 * then a Spanish text to Tr. The entries come in three groups: the update offer and install steps,
 * the update settings, and hints that depend on how this copy was installed. Every pair keeps the
 * English-then-Spanish argument order, and nothing here checks which text is which.
 */
package com.allavel.launcher.features.update

import com.allavel.launcher.i18n.Tr

/** Copy de UI del feature "Actualizaciones". */
object UpdateUiStrings {
    /**
     * Both texts hold exactly one %s, so whatever fills it fits either language; adding or
     * dropping the placeholder in only one text would make the pair disagree.
     */
    val currentVersion = Tr("You have %s.", "Tienes la %s.")
    val whatsNew = Tr("What's new", "Novedades")
    val updateNow = Tr("Update now", "Actualizar ahora")
    val later = Tr("Later", "Más tarde")
    val skip = Tr("Skip this version", "Omitir esta versión")
    val windowsHint = Tr("Allavel Launcher closes, installs the update and opens again.", "Allavel Launcher se cierra, instala la actualización y se vuelve a abrir.")
    val gamesRunning = Tr("Close your running games first.", "Cierra primero los juegos en ejecución.")
    val startingInstaller = Tr("Starting the installer…", "Iniciando el instalador…")
    /**
     * macManual and macZipManual share the quit, drag and Replace steps and differ in the zip
     * steps, so a change to the shared steps has to be made in both entries.
     */
    val macManual = Tr("The update opened in Finder. Quit Allavel Launcher, then drag Allavel Launcher onto the Applications folder and choose Replace.", "La actualización se abrió en Finder. Cierra Allavel Launcher y arrastra Allavel Launcher a la carpeta Aplicaciones y elige Reemplazar.")
    val macZipManual = Tr("The verified update is selected in Finder. Double-click the zip to unzip it, quit Allavel Launcher, then drag the new Allavel Launcher onto the Applications folder and choose Replace.", "La actualización verificada está seleccionada en Finder. Haz doble clic en el zip para descomprimirlo, cierra Allavel Launcher y arrastra el nuevo Allavel Launcher a la carpeta Aplicaciones y elige Reemplazar.")
    /**
     * Ends with a colon in both languages, leading into content shown after it that this text does
     * not contain.
     */
    val linuxManual = Tr("The package opened in your software installer. Installing needs your password; restart Allavel Launcher afterwards. In a terminal:", "El paquete se abrió en tu instalador de software. Instalarlo requiere tu contraseña; después reinicia Allavel Launcher. En una terminal:")
    val showFile = Tr("Show file", "Mostrar archivo")
    val done = Tr("Done", "Listo")

    // Ajustes de actualización.
    val autoCheck = Tr("Check for updates automatically", "Buscar actualizaciones automáticamente")
    /**
     * The parenthesis limits the automatic check described by autoCheck to the installed launcher,
     * in both languages.
     */
    val autoCheckHint = Tr("When the launcher starts (installed launcher only).", "Al iniciar el launcher (solo el launcher instalado).")
    val earlyUpdates = Tr("Get new versions early", "Recibir las versiones nuevas antes")
    val earlyUpdatesHint = Tr("New versions reach a share of launchers first. Turn this off to update only once a version reaches everyone.", "Las versiones nuevas llegan primero a una parte de los launchers. Desactívalo para actualizar solo cuando una versión llegue a todos.")
    val reportHealth = Tr("Help catch bad updates", "Ayudar a detectar actualizaciones con problemas")
    /**
     * Names the reported fields (version, system and result) in both languages, so the two texts
     * must keep naming the same fields.
     */
    val reportHealthHint = Tr("Anonymously report whether a new version started and closed normally (version, system and result only). A crash spike pauses a rollout.", "Informa de forma anónima de si una versión nueva arrancó y se cerró con normalidad (solo versión, sistema y resultado). Un pico de fallos pausa un despliegue.")
    val checkNow = Tr("Check for updates", "Buscar actualizaciones")
    val checking = Tr("Checking…", "Buscando…")

    // Formas de instalación.
    val flatpakHint = Tr("This copy was installed with Flatpak, so Flatpak updates it. " +
        "Update Allavel Launcher in your software center, or run " +
        "(the new version can take a little while to arrive there):", "Esta copia se instaló con Flatpak, así que Flatpak la actualiza. Actualiza Allavel Launcher en tu centro de software o ejecuta (la nueva versión puede tardar un poco en llegar):")
    val appImageHint = Tr("The new AppImage is downloaded, verified and replaces this one. Restart afterwards.", "La nueva AppImage se descarga, se verifica y reemplaza a esta. Reinicia después.")
    /**
     * Like rpmHint below, this ends with a colon in both languages and leads into content placed
     * after it.
     */
    val appImageReadOnly = Tr("This AppImage is in a location the launcher cannot write to, so it cannot replace itself. Download the new AppImage and replace the old file:", "Esta AppImage está en una ubicación en la que el launcher no puede escribir, así que no puede reemplazarse. Descarga la nueva AppImage y reemplaza el archivo antiguo:")
    /**
     * The English text is joined from three literals, and their trailing spaces keep the words
     * apart; the Spanish text is one literal. flatpakHint above is built the same way.
     */
    val rpmHint = Tr("This copy was installed from an rpm package, so it does not update itself. " +
        "Download the new .rpm and install it with your package manager " +
        "(for example sudo dnf install ./file.rpm):", "Esta copia se instaló desde un paquete rpm, así que no se actualiza sola. Descarga el nuevo .rpm e instálalo con tu gestor de paquetes (por ejemplo sudo dnf install ./archivo.rpm):")
    val openDownload = Tr("Open download", "Abrir descarga")
    /**
     * Like currentVersion, this holds one %s in each language, and the two must stay matched.
     */
    val appImageReplaced = Tr("Allavel Launcher %s was installed. Restart to use it.", "Allavel Launcher %s se instaló. Reinicia para usarla.")
    val restartNow = Tr("Restart now", "Reiniciar ahora")
}
