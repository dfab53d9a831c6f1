/*
 * Groups the server-management screen's texts as read-only properties, each a Tr built from an
 * English text and then its Spanish counterpart. Entries are grouped by feature area, and each
 * area keeps the same pattern: a heading, an optional hint, action labels, and a title and body
 * for a confirmation. Several texts carry %d or %s placeholders; nothing in this object fills
 * them, so the code that uses them supplies the values in the order the placeholders appear. Both
 * languages of a pair keep the same placeholders in the same order.
 */
package com.allavel.launcher.features.cloud

import com.allavel.launcher.i18n.Tr

/** UI strings for server management. */
object CloudManageStrings {
    /**
     * Two %d placeholders: first the number of backups in use, then the maximum. For example, 3
     * and 5 would read "3 of 5 backups". Swapping the order in only one language would mislabel
     * the counts.
     */
    val backupsUsed = Tr("%d of %d backups", "%d de %d copias")
    val createBackup = Tr("Create backup", "Crear copia")
    val backupName = Tr("Backup name (optional)", "Nombre de la copia (opcional)")
    /**
     * Says the backup finishes later rather than at once; backupRunning labels an entry that is
     * still in progress.
     */
    val backupStarted = Tr("Backup started. It appears here when it's done.", "Copia iniciada. Aparecerá aquí cuando termine.")
    val backupRunning = Tr("In progress…", "En curso…")
    val noBackups = Tr(
        "No backups yet. A backup saves the whole server so you can go back to it later.",
        "Todavía no hay copias. Una copia guarda todo el servidor para que puedas volver a ese punto más tarde.",
    )
    val restore = Tr("Restore", "Restaurar")
    /**
     * The %s is the backup's displayed name. restoreBody and restoreWipe complete the same
     * confirmation, the latter labelling an option to delete current files first.
     */
    val restoreTitle = Tr("Restore %s?", "¿Restaurar %s?")
    val restoreBody = Tr(
        "The server's files are replaced with this backup. Changes made since then are lost.",
        "Los archivos del servidor se sustituyen por esta copia. Se pierden los cambios hechos desde entonces.",
    )
    val restoreWipe = Tr(
        "Delete all current files first (clean restore)",
        "Eliminar antes todos los archivos actuales (restauración limpia)",
    )
    /**
     * Takes the same %s as restoreTitle, so one name value serves both the confirmation and the
     * progress message.
     */
    val restoreStarted = Tr("Restoring %s…", "Restaurando %s…")
    val deleteBackupTitle = Tr("Delete backup %s?", "¿Eliminar la copia %s?")
    val deleteBackupBody = Tr(
        "This backup is deleted for good and can't be restored any more.",
        "Esta copia se elimina para siempre y ya no se podrá restaurar.",
    )
    val backupDeleted = Tr("Backup deleted", "Copia eliminada")
    val noDownload = Tr("This backup can't be downloaded right now.", "Esta copia no se puede descargar ahora.")

    val schedule = Tr("Automatic backups", "Copias automáticas")
    /**
     * Text for when automatic backups are not offered. scheduleOff is the text for a disabled
     * schedule, and scheduleSaved's %s takes the chosen value's text, for example "Automatic
     * backups: Off".
     */
    val scheduleHint = Tr("Paid plans can back up automatically.", "Los planes de pago pueden hacer copias automáticas.")
    val scheduleOff = Tr("Off", "Desactivadas")
    val scheduleSaved = Tr("Automatic backups: %s", "Copias automáticas: %s")

    /**
     * Same used-of-maximum shape and argument order as backupsUsed; for example, 0 and 2 give "0
     * of 2 databases".
     */
    val databasesUsed = Tr("%d of %d databases", "%d de %d bases de datos")
    val createDatabase = Tr("Create database", "Crear base de datos")
    /**
     * The allowed characters and the 16-character limit are stated only in this label. Nothing in
     * this object checks a name against them, so a change to the rule has to be written into both
     * languages by hand.
     */
    val databaseName = Tr("Name (letters, numbers, _; up to 16)", "Nombre (letras, números, _; hasta 16)")
    val noDatabases = Tr(
        "No databases yet. Plugins like LuckPerms or CoreProtect can store their data in a MySQL database.",
        "Todavía no hay bases de datos. Plugins como LuckPerms o CoreProtect pueden guardar sus datos en una base de datos MySQL.",
    )
    /**
     * Field labels for a database's connection details; dbHost is the same word in both languages.
     */
    val dbHost = Tr("Host", "Host")
    val dbUser = Tr("Username", "Usuario")
    val dbPassword = Tr("Password", "Contraseña")
    val dbName = Tr("Database", "Base de datos")
    /**
     * Labels a JDBC connection string, the URL form Java database drivers use, which is why the
     * term stays untranslated in Spanish.
     */
    val jdbc = Tr("JDBC URL", "URL JDBC")
    val deleteDatabaseTitle = Tr("Delete database %s?", "¿Eliminar la base de datos %s?")
    val deleteDatabaseBody = Tr(
        "All tables and data in it are deleted for good.",
        "Todas sus tablas y datos se eliminan para siempre.",
    )
    val databasesFree = Tr("Databases need a paid plan.", "Las bases de datos necesitan un plan de pago.")

    val ports = Tr("Ports", "Puertos")
    /**
     * Used-of-maximum count for ports, with the same argument order as backupsUsed.
     */
    val portsUsed = Tr("%d of %d ports", "%d de %d puertos")
    val addPort = Tr("Add port", "Añadir puerto")
    val primary = Tr("Primary", "Principal")
    val makePrimary = Tr("Make primary", "Hacer principal")
    val alias = Tr("Hostname note", "Nota de nombre de host")
    val removePort = Tr("Remove port", "Quitar puerto")
    /**
     * Unlike the other delete titles, this one takes a %d, so the caller passes the port number
     * rather than a string.
     */
    val removePortTitle = Tr("Remove port %d?", "¿Quitar el puerto %d?")
    val removePortBody = Tr(
        "Anything listening on this port stops being reachable.",
        "Lo que escuche en este puerto dejará de estar accesible.",
    )

    /**
     * The Minecraft address, the website address and custom domains are separate sections.
     * available and domainStatus each take one %s: the checked name or a status text.
     */
    val mcDomain = Tr("Minecraft address", "Dirección de Minecraft")
    val mcDomainHint = Tr("A short address players can join without a port.", "Una dirección corta para entrar sin puerto.")
    val subdomain = Tr("Subdomain", "Subdominio")
    val check = Tr("Check", "Comprobar")
    val available = Tr("%s is available", "%s está disponible")
    val save = Tr("Save", "Guardar")
    val domainStatus = Tr("Status: %s", "Estado: %s")
    val webDomain = Tr("Website address", "Dirección web")
    val webDomainHint = Tr("For web apps and bots: a public https address.", "Para aplicaciones web y bots: una dirección https pública.")

    val customDomains = Tr("Custom domains", "Dominios propios")
    /**
     * The %d is the maximum number of custom domains; for example, 3 gives "Use your own domain
     * (up to 3)".
     */
    val customDomainsHint = Tr(
        "Use your own domain (up to %d). Add the DNS records shown below at your domain provider.",
        "Usa tu propio dominio (hasta %d). Añade los registros DNS que se muestran abajo en tu proveedor de dominio.",
    )
    val customNotEligible = Tr("Custom domains are available on paid plans.", "Los dominios propios están disponibles en los planes de pago.")
    val domain = Tr("Domain, e.g. play.example.com", "Dominio, p. ej. play.example.com")
    val addDomain = Tr("Add domain", "Añadir dominio")
    val removeDomainTitle = Tr("Remove %s?", "¿Quitar %s?")
    val removeDomainBody = Tr("The domain stops pointing to this server.", "El dominio dejará de apuntar a este servidor.")
    /**
     * Three %s values, in order: record type, record name and target. The Spanish text keeps the
     * same order, so one argument list fits both languages.
     */
    val dnsRecord = Tr("%s record · %s → %s", "Registro %s · %s → %s")
    val ssl = Tr("Certificate: %s", "Certificado: %s")

    val variables = Tr("Startup variables", "Variables de inicio")
    val variablesHint = Tr(
        "Settings of the server software. Changes apply on the next start.",
        "Ajustes del software del servidor. Los cambios se aplican en el próximo inicio.",
    )
    val saveVariables = Tr("Save variables", "Guardar variables")
    /**
     * Pairs with variablesHint: saving only stores the values, which take effect on the next
     * start.
     */
    val variablesSaved = Tr("Variables saved. Restart the server to apply them.", "Variables guardadas. Reinicia el servidor para aplicarlas.")
    val startupCommand = Tr("Startup command", "Comando de inicio")

    val javaVersion = Tr("Java version", "Versión de Java")
    /**
     * The Java version thresholds exist only in this text. Keep both languages listing the same
     * versions when editing.
     */
    val javaHint = Tr(
        "Newer Minecraft needs newer Java: 1.20.5+ needs Java 21, 1.18–1.20.4 Java 17, older versions Java 8 or 11.",
        "Las versiones nuevas de Minecraft necesitan Java más reciente: 1.20.5+ necesita Java 21, 1.18–1.20.4 Java 17 y las antiguas Java 8 u 11.",
    )
    /**
     * switchJava and switchJavaTitle both take the Java version as an integer for %d; for example,
     * 21 gives "Switch to Java 21".
     */
    val switchJava = Tr("Switch to Java %d", "Cambiar a Java %d")
    val switchJavaTitle = Tr("Switch to Java %d?", "¿Cambiar a Java %d?")
    val switchJavaBody = Tr("The server restarts with the new Java version.", "El servidor se reinicia con la nueva versión de Java.")
    val dockerImage = Tr("Runtime image", "Imagen de ejecución")
    val useImage = Tr("Use", "Usar")

    val software = Tr("Server software", "Software del servidor")
    val currentSoftware = Tr("Currently: %s", "Actualmente: %s")
    val switchSoftware = Tr("Switch software", "Cambiar software")
    val switchSoftwareTitle = Tr("Switch to %s?", "¿Cambiar a %s?")
    /**
     * Warns that settings go back to the new software's defaults. wipeData labels a separate
     * option that also removes worlds, plugins, mods and configs.
     */
    val switchSoftwareBody = Tr(
        "The server's settings are reset to the new software's defaults and it is reinstalled.",
        "Los ajustes del servidor vuelven a los valores por defecto del nuevo software y se reinstala.",
    )
    val wipeData = Tr(
        "Also delete worlds, plugins, mods and configs (clean install)",
        "Eliminar también mundos, plugins, mods y configuraciones (instalación limpia)",
    )
    val chooseSoftware = Tr("Choose software", "Elige un software")

    /**
     * sftpHost, sftpPort and sftpUser below label the connection details shown under this heading.
     */
    val sftp = Tr("SFTP access", "Acceso SFTP")
    val sftpHint = Tr(
        "Connect with an SFTP client such as FileZilla or WinSCP to move large files.",
        "Conéctate con un cliente SFTP como FileZilla o WinSCP para mover archivos grandes.",
    )
    val sftpHost = Tr("Address", "Dirección")
    val sftpPort = Tr("Port", "Puerto")
    val sftpUser = Tr("Username", "Usuario")
    /**
     * The confirmation warns that connected clients are dropped. newPassword labels the place
     * where the replacement password appears.
     */
    val resetPassword = Tr("Reset password", "Restablecer contraseña")
    val resetPasswordTitle = Tr("Reset the SFTP password?", "¿Restablecer la contraseña SFTP?")
    val resetPasswordBody = Tr(
        "Connected SFTP clients are disconnected and need the new password.",
        "Los clientes SFTP conectados se desconectan y necesitarán la nueva contraseña.",
    )
    val newPassword = Tr("New SFTP password", "Nueva contraseña SFTP")

    val general = Tr("General", "General")
    val serverName = Tr("Server name", "Nombre del servidor")
    val description = Tr("Description", "Descripción")
    val saved = Tr("Saved", "Guardado")

    val pendingTitle = Tr("Waiting for the server to wake up", "Esperando a que el servidor despierte")
    /**
     * Two %d in fixed order: first the number of add-ons, then the number of file changes. For
     * example, 2 and 5 give "2 add-ons and 5 file changes are applied on the next start."
     */
    val pendingBody = Tr(
        "%d add-ons and %d file changes are applied on the next start.",
        "%d complementos y %d cambios de archivos se aplicarán en el próximo inicio.",
    )

    val installLog = Tr("Install log", "Registro de instalación")
    val showInstallLog = Tr("Show install log", "Mostrar registro de instalación")
    /**
     * Text for the case where no install log exists on the node, as opposed to a log that is
     * merely hidden.
     */
    val installLogEmpty = Tr("No install log on the node.", "No hay registro de instalación en el nodo.")

    val migrate = Tr("Move to another node", "Cambiar de nodo")
    val migrateHint = Tr(
        "Moves the server with all its files. It is offline while moving.",
        "Mueve el servidor con todos sus archivos. Estará apagado durante el cambio.",
    )
    /**
     * migrateTo and migrateTitle take the target node's name as %s. ping takes a whole number of
     * milliseconds as %d.
     */
    val migrateTo = Tr("Move to %s", "Mover a %s")
    val migrateTitle = Tr("Move the server to %s?", "¿Mover el servidor a %s?")
    val migrateBody = Tr(
        "The server stops, its files are copied to the new node and it starts there. The address may change.",
        "El servidor se detiene, sus archivos se copian al nuevo nodo y se inicia allí. La dirección puede cambiar.",
    )
    val currentNode = Tr("Current node", "Nodo actual")
    val ping = Tr("%d ms", "%d ms")

    /**
     * Heading for the destructive actions below. reinstall and deleteServer each have a title and
     * a body for their confirmation.
     */
    val dangerZone = Tr("Danger zone", "Zona de peligro")
    val reinstall = Tr("Reinstall", "Reinstalar")
    val reinstallTitle = Tr("Reinstall the server?", "¿Reinstalar el servidor?")
    val reinstallBody = Tr(
        "The server software is installed again. Make a backup first: files may be overwritten.",
        "El software del servidor se instala de nuevo. Haz una copia antes: algunos archivos pueden sobrescribirse.",
    )
    val deleteServer = Tr("Delete server", "Eliminar servidor")
    val deleteServerTitle = Tr("Delete %s?", "¿Eliminar %s?")
    val deleteServerBody = Tr(
        "The server, its files and backups are deleted for good. This can't be undone.",
        "El servidor, sus archivos y copias se eliminan para siempre. No se puede deshacer.",
    )
    /**
     * Takes the same server name as deleteServerTitle and reports that the deletion happened.
     */
    val deleted = Tr("%s was deleted", "Se eliminó %s")
}
