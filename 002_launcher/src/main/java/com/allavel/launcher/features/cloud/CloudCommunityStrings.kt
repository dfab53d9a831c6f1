/*
 * Holds the user-facing text for the cloud server's members, schedules, worlds and add-ons tabs as
 * read-only values, each built from one English string followed by one Spanish string. The object
 * keeps no state beyond these vals, which Kotlin creates once on first access to the object, so
 * callers read them directly and need no call order. Several strings carry java.util.Formatter
 * placeholders. Both language versions of each such string keep the same placeholders in the same
 * order, so one set of arguments fits either language.
 */
package com.allavel.launcher.features.cloud

import com.allavel.launcher.i18n.Tr

/** English and Spanish copy for the community tabs (members, schedules, worlds, add-ons). */
object CloudCommunityStrings {
    val membersHint = Tr(
        "People you invite can manage this server with their own Allavel account.",
        "Las personas que invites pueden administrar este servidor con su propia cuenta de Allavel.",
    )
    val inviteEmail = Tr("Email address", "Correo electrónico")
    val invite = Tr("Invite", "Invitar")
    val role = Tr("Role", "Rol")
    val roleAdministrator = Tr("Administrator: everything except billing", "Administrador: todo menos la facturación")
    val roleDeveloper = Tr("Developer: power, console, files, backups and worlds", "Desarrollador: encendido, consola, archivos, copias y mundos")
    val roleModerator = Tr("Moderator: console and reading files", "Moderador: consola y lectura de archivos")
    val roleViewer = Tr("Viewer: read the console and files", "Observador: ver la consola y los archivos")
    /**
     * Read together with the four role strings above: those list the narrower permissions an
     * invitation shows, while this note tells users that Developer, Moderator and Viewer get the
     * same operator access for now. Edits to either side should keep the two consistent.
     */
    val roleNote = Tr(
        "For now Allavel Cloud gives Developer, Moderator and Viewer the same access as an operator (power, console and files); only the invitation lists the narrower permissions.",
        "Por ahora Allavel Cloud da a Desarrollador, Moderador y Observador el mismo acceso que a un operador (encendido, consola y archivos); solo la invitación indica los permisos más limitados.",
    )
    /**
     * One %s placeholder, filled with the invited address; under String.format a call without an
     * argument throws MissingFormatArgumentException.
     */
    val invited = Tr("Invitation sent to %s", "Invitación enviada a %s")
    val pendingInvite = Tr("Invitation pending", "Invitación pendiente")
    val noMembers = Tr("Only you can manage this server.", "Solo tú puedes administrar este servidor.")
    val onlyOwner = Tr("Only the owner can invite or remove members.", "Solo el propietario puede invitar o quitar miembros.")

    val removeMember = Tr("Remove", "Quitar")
    /**
     * Kept apart from removeAddonTitle even though the English matches, because the Spanish
     * differs: a person takes "a" (¿Quitar a %s?) while an add-on title does not.
     */
    val removeMemberTitle = Tr("Remove %s?", "¿Quitar a %s?")
    val removeMemberBody = Tr("They lose access to this server right away.", "Pierde el acceso a este servidor al instante.")

    val badEmail = Tr("Enter a valid email address.", "Escribe un correo electrónico válido.")

    // ---- Schedules ----
    val schedulesHint = Tr(
        "Run a console command automatically, e.g. a daily restart warning or save-all.",
        "Ejecuta un comando de consola automáticamente, p. ej. un aviso diario de reinicio o save-all.",
    )
    val newSchedule = Tr("New schedule", "Nueva tarea")
    val scheduleName = Tr("Name", "Nombre")
    val scheduleCommand = Tr("Command", "Comando")
    val hourly = Tr("Every hour", "Cada hora")
    val daily = Tr("Every day", "Cada día")
    val weekly = Tr("Every week", "Cada semana")
    /**
     * %d accepts only integral arguments under Formatter rules, so passing the minute as text
     * would throw IllegalFormatConversionException.
     */
    val atMinute = Tr("at minute %d", "en el minuto %d")
    /**
     * Each %02d pads to two digits with the hour first and the minute second, so hour 9 and minute
     * 5 render as "at 09:05" and "a las 09:05".
     */
    val atTime = Tr("at %02d:%02d", "a las %02d:%02d")
    /**
     * The %s takes the weekday as text, so the day name has to be supplied in the same language as
     * the surrounding phrase.
     */
    val onWeekday = Tr("on %s", "el %s")
    val minute = Tr("Minute", "Minuto")
    val hour = Tr("Hour", "Hora")
    val weekday = Tr("Day", "Día")
    val runNow = Tr("Run now", "Ejecutar ahora")
    val lastRun = Tr("Last run %s", "Última ejecución %s")
    val noSchedules = Tr("No schedules yet.", "Todavía no hay tareas.")
    val deleteScheduleTitle = Tr("Delete schedule %s?", "¿Eliminar la tarea %s?")
    val deleteScheduleBody = Tr("The command no longer runs automatically.", "El comando dejará de ejecutarse automáticamente.")
    /**
     * The copy tells users that schedule times are UTC, so hours and minutes shown through atTime
     * and atMinute are read as UTC.
     */
    val utcNote = Tr("Times are in UTC.", "Las horas están en UTC.")

    // ---- Worlds ----
    val worldsHint = Tr(
        "Switch, create or import worlds. The server restarts on the active world.",
        "Cambia, crea o importa mundos. El servidor se reinicia en el mundo activo.",
    )
    val active = Tr("Active", "Activo")
    val makeActive = Tr("Make active", "Activar")
    val newWorld = Tr("New world", "Nuevo mundo")
    val worldName = Tr("World name", "Nombre del mundo")
    val importWorld = Tr("Import from a link", "Importar desde un enlace")
    val importUrl = Tr("Download link (https, .zip)", "Enlace de descarga (https, .zip)")
    val deleteWorldTitle = Tr("Delete world %s?", "¿Eliminar el mundo %s?")
    val deleteWorldBody = Tr(
        "The world is deleted for good. Make a backup first if you may want it back.",
        "El mundo se elimina para siempre. Haz una copia antes si quizá quieras recuperarlo.",
    )
    val resetNether = Tr("Reset the Nether", "Reiniciar el Nether")
    val resetEnd = Tr("Reset the End", "Reiniciar el End")
    val resetTitle = Tr("Reset %s?", "¿Reiniciar %s?")
    val resetBody = Tr(
        "This dimension is generated again from scratch. Everything built there is lost.",
        "Esta dimensión se genera de nuevo desde cero. Todo lo construido allí se pierde.",
    )
    val seed = Tr("Seed", "Semilla")
    val saveSeed = Tr("Save seed", "Guardar semilla")
    val seedHint = Tr("Used for new worlds.", "Se usa para los mundos nuevos.")
    val noWorlds = Tr("No worlds found yet. Start the server once to create one.", "Aún no hay mundos. Inicia el servidor una vez para crear uno.")

    // ---- Add-ons ----
    val explore = Tr("Explore", "Explorar")
    val installed = Tr("Installed", "Instalados")
    /**
     * The same word in both languages, yet still built as a pair, so every value here keeps the
     * English-then-Spanish shape.
     */
    val modpacks = Tr("Modpacks", "Modpacks")
    val searchAddons = Tr("Search Modrinth", "Buscar en Modrinth")
    /**
     * Three %s placeholders filled in one fixed order that both languages share; reordering them
     * in only one language would put the values in the wrong slots.
     */
    val forContext = Tr("Showing %s for %s %s", "Mostrando %s para %s %s")
    val install = Tr("Install", "Instalar")
    val installing = Tr("Installing %s…", "Instalando %s…")
    /**
     * Paired with installedOnWake: this text says the install is done and a restart loads it,
     * while the next one says the install waits until the server wakes.
     */
    val installedName = Tr("Installed %s. Restart the server to load it.", "Se instaló %s. Reinicia el servidor para cargarlo.")
    val installedOnWake = Tr("%s is installed when the server wakes up.", "%s se instalará cuando el servidor despierte.")
    /**
     * Uses %s rather than %d, so the count can be passed as any value, including text that is
     * already formatted.
     */
    val downloads = Tr("%s downloads", "%s descargas")
    val noResults = Tr("Nothing found.", "No se encontró nada.")
    val enable = Tr("Enable", "Activar")
    val disable = Tr("Disable", "Desactivar")
    val disabled = Tr("Disabled", "Desactivado")
    /**
     * Same placeholder as removeMemberTitle, but the Spanish has no "a", which fits an add-on name
     * rather than a person.
     */
    val removeAddonTitle = Tr("Remove %s?", "¿Quitar %s?")
    val removeAddonBody = Tr(
        "The file is deleted from the server. Its config folder is kept.",
        "El archivo se elimina del servidor. Su carpeta de configuración se conserva.",
    )
    val noAddons = Tr("Nothing installed yet.", "Todavía no hay nada instalado.")
    val restartToApply = Tr("Restart the server to apply the changes.", "Reinicia el servidor para aplicar los cambios.")
    val modpackHint = Tr(
        "Installing a modpack replaces the server's mods and may change its software. Make a backup first.",
        "Instalar un modpack sustituye los mods del servidor y puede cambiar su software. Haz una copia antes.",
    )
    /**
     * One %s for the modpack name; modpackHint above warns that the install replaces mods, so this
     * title is the confirmation shown before that happens.
     */
    val installModpackTitle = Tr("Install %s on this server?", "¿Instalar %s en este servidor?")
    val modpackStarted = Tr("Installing %s. This can take a few minutes.", "Instalando %s. Puede tardar unos minutos.")
    val searchModpacks = Tr("Search modpacks", "Buscar modpacks")
}
