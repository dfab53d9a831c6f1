/*
 * Holds the user-facing text of the modules feature as Tr values, each built from an English
 * string and a Spanish string, grouped by screen: the store listing, module details, install and
 * update feedback, consent and confirmation dialogs, installed-module states and developer mode.
 * Placeholders use Java format syntax, either plain %s or positional %1$s. Each Spanish text keeps
 * the same placeholders in the same order as its English text, so callers pass one argument list
 * whatever the language. Two functions map permission ids to a display name and a description,
 * each with its own fallback for ids they do not list.
 */
package com.allavel.launcher.features.modules

import com.allavel.launcher.i18n.Tr

/**
 * As a Kotlin object this is a single instance; every property here is built once, together, the
 * first time any member is read, and none is recomputed afterwards.
 */
object ModulesStrings {
    val title = Tr("Modules", "Módulos")
    val subtitle = Tr("Add pages and tools to your launcher", "Añade páginas y herramientas a tu launcher")
    val browse = Tr("Browse", "Explorar")
    val installed = Tr("Installed", "Instalados")
    val searchHint = Tr("Search modules", "Buscar módulos")
    val allCategories = Tr("All", "Todos")
    val sort = Tr("Sort", "Ordenar")
    val sortDownloads = Tr("Most downloaded", "Más descargados")
    val sortNew = Tr("Newest", "Más nuevos")
    val sortUpdated = Tr("Recently updated", "Actualizados recientemente")
    val official = Tr("Official", "Oficial")
    val live = Tr("Live", "En línea")
    /**
     * Takes one argument, the name placed before "is online now" in English and "está en línea
     * ahora" in Spanish.
     */
    val ownerLive = Tr("%s is online now", "%s está en línea ahora")
    /**
     * With %s a number is inserted through its plain string form, so 12000 gives "12000 downloads"
     * with no digit grouping unless the caller formats the count first.
     */
    val downloads = Tr("%s downloads", "%s descargas")
    val by = Tr("by %s", "de %s")
    val loadMore = Tr("Load more", "Cargar más")
    val noResults = Tr("No modules match these filters.", "Ningún módulo coincide con estos filtros.")
    val noModulesYet = Tr("No modules published yet", "Todavía no hay módulos publicados")
    val noModulesYetBody = Tr(
        "Nothing has been published to the module store yet. Modules appear here after Allavel reviews them. Build your own with the module guide and try it with Developer mode in Settings.",
        "Todavía no se ha publicado nada en la tienda de módulos. Los módulos aparecen aquí después de que Allavel los revise. Crea el tuyo con la guía de módulos y pruébalo con el modo desarrollador en Ajustes."
    )
    val moduleGuide = Tr("Module guide", "Guía de módulos")
    /**
     * The single %s receives the failure detail, which appears after the colon in both languages.
     */
    val marketUnreachable = Tr("Could not reach the Modules API: %s", "No se pudo contactar con la API de módulos: %s")

    /**
     * Keys are category ids compared exactly, eight in all; a key not listed, such as "Utility"
     * with a capital U, makes get return null, so a caller needs its own fallback for unknown
     * categories.
     */
    val categoryNames: Map<String, Tr> = mapOf(
        "utility" to Tr("Utility", "Utilidades"),
        "performance" to Tr("Performance", "Rendimiento"),
        "mods" to Tr("Mod management", "Gestión de mods"),
        "servers" to Tr("Servers", "Servidores"),
        "worlds" to Tr("Worlds", "Mundos"),
        "ai" to Tr("AI", "IA"),
        "social" to Tr("Social", "Social"),
        "developer" to Tr("Developer tools", "Herramientas para desarrolladores"),
    )

    /**
     * Both languages use the same text, so the product name stays untranslated.
     */
    val aiCardTitle = Tr("Enzica", "Enzica")

    /** The AI card body. */
    val aiCardBody = Tr(
        "A Minecraft troubleshooting assistant that reads your logs and crash reports, inspects instances and worlds, and can install, update or disable mods and test-launch the game. It asks before every change.",
        "Un asistente para resolver problemas de Minecraft que lee tus registros e informes de error, revisa instancias y mundos, y puede instalar, actualizar o desactivar mods y hacer inicios de prueba. Pregunta antes de cada cambio."
    )
    val aiInstall = Tr("Install Enzica", "Instalar Enzica")

    /** The copy of a module shipped inside the launcher fails its SHA-256,
     *  so nothing is installed. */
    val bundleDamaged = Tr(
        "The copy of %s that comes with the launcher is damaged (its SHA-256 does not match). Nothing was installed. Reinstall Allavel Launcher.",
        "La copia de %s incluida en el launcher está dañada (su SHA-256 no coincide). No se instaló nada. Reinstala Allavel Launcher."
    )

    /** The installed Enzica package could not be verified as the official
     *  build for this launcher version; its assistant tools stay disabled. */
    val aiNotOfficial = Tr(
        "This Enzica package could not be verified as the official build for this launcher version, so its assistant tools stay disabled. Update the launcher and reinstall Enzica.",
        "No se pudo verificar este paquete de Enzica como la compilación oficial para esta versión del launcher, así que sus herramientas siguen desactivadas. Actualiza el launcher y reinstala Enzica."
    )
    val install = Tr("Install", "Instalar")
    val installing = Tr("Installing…", "Instalando…")
    val update = Tr("Update to %s", "Actualizar a %s")
    val updating = Tr("Updating…", "Actualizando…")
    val open = Tr("Open", "Abrir")
    val enable = Tr("Enable", "Activar")
    val disable = Tr("Disable", "Desactivar")

    // Uninstall.
    // Uninstalling removes the module, its data and its
    // consent grants, with confirmation.
    val uninstall = Tr("Uninstall", "Desinstalar")
    val uninstallTitle = Tr("Uninstall %s?", "¿Desinstalar %s?")
    /**
     * The inner quotes are escaped with \" so they show literally; "Always allow" refers to the
     * choice offered by alwaysAllow in the confirmation sheet, and the Spanish wording matches it.
     */
    val uninstallBody = Tr(
        "This deletes the module, its saved data and its \"Always allow\" choices from this computer.",
        "Se eliminarán de este equipo el módulo, sus datos guardados y sus opciones de \"Permitir siempre\"."
    )
    val installedVersion = Tr("Installed %s", "Instalado %s")

    val about = Tr("About", "Acerca de")
    val permissions = Tr("Permissions", "Permisos")
    val noPermissions = Tr("This module needs no permissions.", "Este módulo no necesita permisos.")
    val versions = Tr("Versions", "Versiones")
    val noChangelog = Tr("No changelog.", "Sin notas de versión.")
    val source = Tr("Source code", "Código fuente")
    val homepage = Tr("Website", "Sitio web")
    val updated = Tr("Updated %s", "Actualizado %s")

    /**
     * One argument, the module id or name as given, shown inside quotation marks in both
     * languages.
     */
    val moduleNotFound = Tr(
        "The module \"%s\" does not exist or is not listed.",
        "El módulo \"%s\" no existe o no está publicado."
    )
    val noApprovedVersion = Tr(
        "%s has no approved version yet.",
        "%s todavía no tiene una versión aprobada."
    )
    val downloadFailed = Tr("The module could not be downloaded: %s", "No se pudo descargar el módulo: %s")

    /** Errors downloading and install feedback. */
    val checksumMismatch = Tr(
        "The downloaded package of %s does not match the SHA-256 recorded by the Modules API. Nothing was installed.",
        "El paquete descargado de %s no coincide con el SHA-256 registrado por la API de módulos. No se instaló nada."
    )
    val invalidPackage = Tr("The module package is invalid: %s", "El paquete del módulo no es válido: %s")
    /**
     * Arguments are, in order, the module name, the required launcher version and this launcher's
     * version. The \$ escape stops Kotlin from reading $s as a string template, so the formatter
     * receives %1$s and can place each argument by index.
     */
    val needsNewerLauncher = Tr(
        "%1\$s requires Allavel Launcher %2\$s or newer. This launcher is %3\$s.",
        "%1\$s requiere Allavel Launcher %2\$s o posterior. Este launcher es %3\$s."
    )
    val installedToast = Tr("%s installed", "%s instalado")
    /**
     * First argument is the module name, second the version it was updated to.
     */
    val updatedToast = Tr("%1\$s updated to %2\$s", "%1\$s actualizado a %2\$s")
    val uninstalledToast = Tr("%s uninstalled", "%s desinstalado")
    val upToDate = Tr("%s is up to date", "%s está actualizado")

    // Updates.
    val checkUpdates = Tr("Check for updates", "Buscar actualizaciones")
    val allUpToDate = Tr("All modules are up to date", "Todos los módulos están actualizados")
    val viewInMarketplace = Tr("View in marketplace", "Ver en el catálogo")
    val updateAvailable = Tr("Update available: %s", "Actualización disponible: %s")

    // Consent dialog — the explicit "accept all permissions" moment.
    // Permissions are requested explicitly and in full; there is
    // no partial grant.
    val consentTitle = Tr("Install %s?", "¿Instalar %s?")
    /**
     * Each title has a matching intro and accept button: consentTitle with consentIntro and
     * consentAccept, this one with consentUpdateIntro and consentAcceptUpdate, and
     * consentLoadTitle with consentAcceptLoad.
     */
    val consentUpdateTitle = Tr("Update %s?", "¿Actualizar %s?")

    /** Consent title when loading a module. */
    val consentLoadTitle = Tr("Load %s?", "¿Cargar %s?")
    val consentIntro = Tr(
        "This module asks for the following permissions. You must accept all of them to continue.",
        "Este módulo pide los siguientes permisos. Debes aceptarlos todos para continuar."
    )
    val consentUpdateIntro = Tr(
        "The new version asks for additional permissions (highlighted). Accept all of them to update.",
        "La nueva versión pide permisos adicionales (resaltados). Acéptalos todos para actualizar."
    )
    val consentNone = Tr("It asks for no permissions.", "No pide ningún permiso.")
    val consentAccept = Tr("Accept and install", "Aceptar e instalar")
    val consentAcceptUpdate = Tr("Accept and update", "Aceptar y actualizar")
    val consentAcceptLoad = Tr("Accept and load", "Aceptar y cargar")
    /**
     * Marks the added permissions that consentUpdateIntro describes as highlighted.
     */
    val newPermission = Tr("New", "Nuevo")
    /**
     * Among the descriptions below, the ones ending in "asks first" are launch, instances.write
     * and mods.manage.
     */
    val asksFirst = Tr("Asks first", "Pregunta antes")
    /**
     * First argument is the version, second the publisher name; the middle part about SHA-256 is
     * fixed text.
     */
    val reviewedNote = Tr(
        "Version %1\$s · SHA-256 verified · by %2\$s",
        "Versión %1\$s · SHA-256 verificado · de %2\$s"
    )

    // Installed tab, states and settings.
    val noInstalled = Tr("No modules installed", "No hay módulos instalados")
    val noInstalledBody = Tr(
        "Browse the marketplace to add pages and tools to your launcher.",
        "Explora el catálogo para añadir páginas y herramientas a tu launcher."
    )
    /**
     * Running, Starting, Disabled and Error are the four state labels an installed module can
     * show.
     */
    val stateActive = Tr("Running", "En ejecución")
    val stateStarting = Tr("Starting…", "Iniciando…")
    val stateDisabled = Tr("Disabled", "Desactivado")
    val stateErrored = Tr("Error", "Error")
    val unpacked = Tr("Unpacked", "Desempaquetado")
    val moduleSettings = Tr("Module settings", "Ajustes del módulo")
    val showInSidebar = Tr("Show in sidebar", "Mostrar en la barra lateral")
    val showInSidebarHint = Tr(
        "Gives this module its own tab in the sidebar.",
        "Da a este módulo su propia pestaña en la barra lateral."
    )
    val alwaysAllowed = Tr("Always allowed", "Permitido siempre")
    val revoke = Tr("Revoke", "Revocar")
    /**
     * First argument is the amount used, second the limit; the storage permission description
     * states that limit as 1 MiB, so the two texts should stay consistent.
     */
    val storageUsed = Tr("Saved data: %1\$s of %2\$s", "Datos guardados: %1\$s de %2\$s")
    val openModulePage = Tr("Open module page", "Abrir página del módulo")

    // Failure isolation: a module that fails or exceeds its
    // budget is stopped.
    val erroredTitle = Tr("This module stopped", "Este módulo se detuvo")
    val autoDisabledTitle = Tr("This module was disabled", "Este módulo se desactivó")
    /**
     * The three strikes within ten minutes are written into the text, as in autoDisabled, so a
     * change to those numbers means editing both strings in both languages.
     */
    val autoDisabledBody = Tr(
        "It exceeded its time or memory budget three times within ten minutes. You can enable it again from Modules > Installed.",
        "Superó su límite de tiempo o memoria tres veces en diez minutos. Puedes volver a activarlo en Módulos > Instalados."
    )
    val restart = Tr("Restart", "Reiniciar")
    val errorCode = Tr("Error code: %s", "Código de error: %s")
    val disabledBody = Tr("Enable this module to use it.", "Activa este módulo para usarlo.")
    /**
     * Identical in both languages: it only joins two arguments with a colon and a space, so the
     * first argument gives the context and the second the message.
     */
    val handlerError = Tr("%1\$s: %2\$s", "%1\$s: %2\$s")

    /** A budget overrun tripped the three-strike auto-disable. */
    val autoDisabled = Tr(
        "%s exceeded its budget three times in ten minutes and was disabled.",
        "%s superó su límite tres veces en diez minutos y se desactivó."
    )

    /** An installed module could not be read. */
    val moduleUnreadable = Tr(
        "The installed module %1\$s could not be read: %2\$s",
        "No se pudo leer el módulo instalado %1\$s: %2\$s"
    )
    val imageUnavailable = Tr("Image unavailable", "Imagen no disponible")
    val working = Tr("Working…", "Trabajando…")

    // The confirmation sheet.
    // The request names the module and shows what it
    // wants to do.
    val confirmTitle = Tr("%s wants to make a change", "%s quiere hacer un cambio")
    val allow = Tr("Allow", "Permitir")
    val deny = Tr("Deny", "Denegar")
    val dismiss = Tr("Cancel", "Cancelar")
    val alwaysAllow = Tr("Always allow for this module", "Permitir siempre para este módulo")
    /**
     * One argument, the name of the module waiting for confirmation.
     */
    val confirmationWaiting = Tr("%s is waiting for your confirmation", "%s está esperando tu confirmación")

    // Developer mode: a developer loads a folder, reloads it after
    // editing, and unloads it.
    val developerMode = Tr("Developer mode", "Modo desarrollador")
    val developerModeHint = Tr(
        "Load unpacked modules from a folder, reload them after changes and read their logs.",
        "Carga módulos desempaquetados desde una carpeta, recárgalos tras cambiarlos y lee sus registros."
    )
    val loadUnpacked = Tr("Load unpacked module", "Cargar módulo desempaquetado")
    /**
     * The text tells the user that the chosen folder must contain a module.json file.
     */
    val chooseFolder = Tr("Choose a module folder (with module.json)", "Elige una carpeta de módulo (con module.json)")
    val reload = Tr("Reload", "Recargar")
    val unload = Tr("Unload", "Descargar")
    val log = Tr("Log", "Registro")
    val logTitle = Tr("Module log", "Registro del módulo")
    val logEmpty = Tr("Nothing logged yet.", "Aún no hay registros.")
    val clearLog = Tr("Clear", "Borrar")
    val noUnpacked = Tr("No unpacked modules loaded.", "No hay módulos desempaquetados cargados.")
    /**
     * The two %s have no index, so they fill in order: module name first, then the folder; both
     * translations keep that order.
     */
    val loadedToast = Tr("%s loaded from %s", "%s cargado desde %s")
    val reloadedToast = Tr("%s reloaded", "%s recargado")

    /** Plain-language permission names. `launch` is called
     *  "Launch Minecraft". */
    fun permissionName(permission: String): Tr = when (permission) {
        "storage" -> Tr("Local storage", "Almacenamiento local")
        "launch" -> Tr("Launch Minecraft", "Iniciar Minecraft")
        "ai" -> Tr("Enzica", "Enzica")
        "instances.read" -> Tr("Read instances", "Leer instancias")
        "mods.manage" -> Tr("Manage mods", "Gestionar mods")
        "instances.write" -> Tr("Change instance files", "Cambiar archivos de instancias")
        "notifications" -> Tr("Notifications", "Notificaciones")
        else -> Tr("Network: %s", "Red: %s")
    }

    /**
     * Compares ids exactly and case-sensitively against the same seven ids that permissionName
     * lists. For any other id it checks for the "http:" prefix and returns the HTTPS connection
     * text, otherwise the unknown-permission text. permissionName instead sends every unlisted id,
     * with or without that prefix, to "Network: %s". Neither function fills its placeholder. For
     * example, "notifications" gives "Show notifications.", while "Storage" with a capital S
     * matches no branch, has no http: prefix and gives "Unknown permission %s".
     */
    fun permissionDescription(permission: String): Tr = when (permission) {
        "storage" -> Tr(
            "Save its own data on this computer (up to 1 MiB).",
            "Guardar sus propios datos en este equipo (hasta 1 MiB)."
        )
        "launch" -> Tr(
            "Start Minecraft with your signed-in account, including test launches (asks first).",
            "Iniciar Minecraft con tu cuenta, incluidos los inicios de prueba (pregunta antes)."
        )
        "ai" -> Tr(
            "Use Enzica with your Allavel account and daily quota.",
            "Usar Enzica con tu cuenta de Allavel y tu cuota diaria."
        )
        "instances.read" -> Tr(
            "Read your instances, their settings and files.",
            "Leer tus instancias, sus ajustes y archivos."
        )
        "instances.write" -> Tr(
            "Create, change and delete files inside your instances (asks first).",
            "Crear, cambiar y eliminar archivos dentro de tus instancias (pregunta antes)."
        )
        "mods.manage" -> Tr(
            "Install, enable, disable and remove mods from Modrinth (asks first).",
            "Instalar, activar, desactivar y quitar mods de Modrinth (pregunta antes)."
        )
        "notifications" -> Tr("Show notifications.", "Mostrar notificaciones.")
        else -> if (permission.startsWith("http:")) {
            // The function returns this text with its placeholder unfilled and does not strip the
            // "http:" prefix from the id, so the caller chooses what to pass for %s.
            Tr("Connect to %s over HTTPS.", "Conectarse a %s por HTTPS.")
        } else {
            // Any id that matches no listed value and lacks the "http:" prefix ends here, the
            // empty string included.
            Tr("Unknown permission %s", "Permiso desconocido %s")
        }
    }
}
