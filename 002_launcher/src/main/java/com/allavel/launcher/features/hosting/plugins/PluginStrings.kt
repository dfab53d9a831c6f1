/*
 * Holds the plugin manager's user-facing text, one read-only property per message, each built from
 * an English literal followed by its Spanish counterpart. Entries that contain %s expect exactly
 * one value from the caller, and both languages of a pair keep that single placeholder so the same
 * argument works for either text. The removal wording is split in two: restartNote and removed
 * speak of a trash, while cloudNote, deleteBody and deleted describe permanent deletion on Allavel
 * Cloud.
 */
package com.allavel.launcher.features.hosting.plugins

import com.allavel.launcher.i18n.Tr

/** EN/ES strings for the plugin manager. */
object PluginStrings {
    /**
     * Both languages use the same word here, so the button label does not change with the
     * language.
     */
    val button = Tr("Plugins", "Plugins")
    val title = Tr("Plugins · %s", "Plugins · %s")
    val installedTab = Tr("Installed", "Instalados")
    val browseTab = Tr("Browse", "Explorar")
    val search = Tr("Search plugins", "Buscar plugins")

    val install = Tr("Install", "Instalar")
    /**
     * This reads the same in English as installedTab, but the Spanish differs: plural for the tab,
     * singular for a single plugin's status. That difference keeps the two entries separate.
     */
    val installed = Tr("Installed", "Instalado")
    val installing = Tr("Installing…", "Instalando…")
    val none = Tr("No plugins yet. Find some in Browse.", "Aún no hay plugins. Busca algunos en Explorar.")
    val noResults = Tr("No plugins found for this server.", "No se encontraron plugins para este servidor.")
    val disabled = Tr("Disabled", "Desactivado")
    val enable = Tr("Enable", "Activar")
    val remove = Tr("Remove", "Quitar")

    val checkUpdates = Tr("Check for updates", "Buscar actualizaciones")
    val checking = Tr("Checking…", "Comprobando…")
    val noUpdates = Tr(
        "All plugins are up to date (as far as Modrinth and Hangar know).",
        "Todos los plugins están actualizados (según Modrinth y Hangar)."
    )
    /**
     * The %s takes the target release label, so formatting with 2.1 gives "Update to 2.1" or
     * "Actualizar a 2.1".
     */
    val update = Tr("Update to %s", "Actualizar a %s")
    val restartNote = Tr(
        "Changes apply the next time the server starts.",
        "Los cambios se aplican la próxima vez que se inicie el servidor."
    )

    val installDone = Tr(
        "%s installed. Restart the server to load it.",
        "%s instalado. Reinicia el servidor para cargarlo."
    )
    /**
     * This is the wording for a move to the trash. The deleted string below is the wording for
     * Allavel Cloud, which has no trash.
     */
    val removed = Tr("%s moved to the trash.", "%s se movió a la papelera.")
    val updated = Tr("%s updated.", "%s actualizado.")

    /**
     * The %s sits where a software name fits: before "servers" in English and after "Los
     * servidores" in Spanish.
     */
    val notSupported = Tr("%s servers do not use plugins.", "Los servidores %s no usan plugins.")
    val noRelease = Tr(
        "This plugin has no version for this server.",
        "Este plugin no tiene versión para este servidor."
    )
    /**
     * The rejected file name is inserted inside escaped double quotes, so it appears quoted in
     * both languages.
     */
    val badFile = Tr(
        "The plugin file name \"%s\" is not allowed.",
        "El nombre de archivo \"%s\" no está permitido."
    )
    /**
     * The offending download source is shown in parentheses after the sentence.
     */
    val badUrl = Tr(
        "The plugin download is not from Modrinth or Hangar (%s).",
        "La descarga del plugin no es de Modrinth ni de Hangar (%s)."
    )
    val noHash = Tr(
        "This plugin file has no checksum, so it cannot be verified.",
        "Este archivo no tiene suma de verificación y no se puede verificar."
    )
    val external = Tr(
        "This plugin is only available from an external site.",
        "Este plugin solo está disponible en un sitio externo."
    )
    val missing = Tr("%s is no longer there.", "%s ya no está.")
    val existsDisabled = Tr(
        "A plugin named %s is already there (enabled or disabled).",
        "Ya hay un plugin llamado %s (activado o desactivado)."
    )
    /**
     * No placeholder here; the › marks are literal characters in the settings path.
     */
    val betaOff = Tr(
        "Turn on \"Allavel Cloud plugins\" in Settings › Beta features first.",
        "Activa primero \"Plugins en Allavel Cloud\" en Ajustes › Funciones beta."
    )
    val reading = Tr("Reading the server's plugins…", "Leyendo los plugins del servidor…")

    // Server software checks and the way to change the software setting.
    val checkingServer = Tr("Checking the server's software…", "Comprobando el software del servidor…")
    val changeSoftware = Tr("Change software and version", "Cambiar software y versión")
    val usesPlugins = Tr("This server does use plugins", "Este servidor sí usa plugins")

    /**
     * This repeats the first sentence of restartNote and adds the no-trash warning for Allavel
     * Cloud.
     */
    val cloudNote = Tr(
        "Changes apply the next time the server starts. Allavel Cloud has no trash: " +
            "removed plugins are deleted for good.",
        "Los cambios se aplican la próxima vez que se inicie el servidor. Allavel Cloud no " +
            "tiene papelera: los plugins quitados se borran para siempre."
    )
    /**
     * These three share one %s value, the name of the plugin being deleted, used in the
     * confirmation title and the result message.
     */
    val deleteTitle = Tr("Delete %s?", "¿Borrar %s?")
    val deleteBody = Tr(
        "The plugin file is deleted from the server for good (Allavel Cloud has no trash). " +
            "Its settings folder is kept.",
        "El archivo del plugin se borra del servidor para siempre (Allavel Cloud no tiene " +
            "papelera). Su carpeta de ajustes se conserva."
    )
    val delete = Tr("Delete", "Borrar")
    val deleted = Tr("%s deleted from the server.", "%s se borró del servidor.")

    // Software choice and version, so only matching plugins are shown.
    val chooseTitle = Tr("Which software does this server run?", "¿Qué software usa este servidor?")
    /**
     * The %s receives the server type that could not be mapped to a software.
     */
    val chooseBody = Tr(
        "The launcher could not tell from the server type (%s). Pick the software and Minecraft " +
            "version so it shows matching plugins.",
        "El launcher no pudo saberlo por el tipo de servidor (%s). Elige el software y la " +
            "versión de Minecraft para ver plugins compatibles."
    )
    /**
     * The version in parentheses is only hint text in the label and does not enforce any format.
     */
    val minecraftVersion = Tr("Minecraft version (e.g. 1.21.4)", "Versión de Minecraft (p. ej. 1.21.4)")
    val save = Tr("Save", "Guardar")
    /**
     * The typed text is echoed back inside quotes, for example "abc" is not a Minecraft version.
     */
    val badVersion = Tr(
        "\"%s\" is not a Minecraft version.",
        "\"%s\" no es una versión de Minecraft."
    )
}
