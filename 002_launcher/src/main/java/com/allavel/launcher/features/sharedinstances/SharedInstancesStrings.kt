/*
 * Holds the English and Spanish texts for the Shared Instances screens as read-only values on one
 * object, with no logic of its own. The values are grouped by who sees them: the owner's share
 * wizard, management and access screens, then the member's instance page, update preview and join
 * flow, then errors and notices. Numbers and names are left as format placeholders (%d, %s, or
 * positional %1$d) to be filled in before display. Both texts of an entry must use the same
 * placeholders, and positional ones let a language reorder the words without changing the
 * arguments.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.i18n.Tr

/** Strings for the Shared Instances UI. */
object SharedInstancesStrings {

    // --- Owner: instance page ---
    val share = Tr("Share", "Compartir")
    val copyLinkMenu = Tr("Copy share link", "Copiar enlace para compartir")
    val shared = Tr("Shared", "Compartida")
    val updateChip = Tr("Update", "Actualizar")

    // --- Owner: share wizard ---
    val shareTitle = Tr("Share this instance", "Compartir esta instancia")
    /**
     * The promises in shareBody, neverShared and joinNote describe sync behaviour in prose only;
     * nothing in this object enforces them, so they must be kept in step with the real sync rules
     * whenever either one changes.
     */
    val shareBody = Tr(
        "People who join get your exact mods, packs and configs. When you change something, publish an update and they sync it with one click.",
        "Quienes se unan reciben exactamente tus mods, paquetes y configuraciones. Cuando cambies algo, publica una actualización y la sincronizarán con un clic.",
    )
    val signInToShare = Tr(
        "Sign in to Allavel to share instances and join shared ones.",
        "Inicia sesión en Allavel para compartir instancias y unirte a las compartidas.",
    )

    val whoCanJoin = Tr("Who can join", "Quién puede unirse")
    val accessLink = Tr("Anyone with the link", "Cualquiera con el enlace")
    /**
     * Each access option is a title followed by a one-line body (accessLink, accessFriends,
     * accessPublic), so adding an access level means adding both values.
     */
    val accessLinkBody = Tr("Unlisted: only people you give the link or code to.",
        "No listada: solo quien reciba el enlace o el código.")
    val accessFriends = Tr("Friends only", "Solo amigos")
    val accessFriendsBody = Tr("Only the Allavel friends you pick, or all of them.",
        "Solo los amigos de Allavel que elijas, o todos.")
    val accessPublic = Tr("Public", "Pública")
    val accessPublicBody = Tr("Anyone with the link, and listed on your public profile page.",
        "Cualquiera con el enlace, y aparece en tu página de perfil pública.")
    val allFriends = Tr("All my friends", "Todos mis amigos")
    val noFriends = Tr("You have no Allavel friends yet. Add friends in the Friends section.",
        "Aún no tienes amigos de Allavel. Añádelos en la sección Amigos.")
    val loadingFriends = Tr("Loading friends…", "Cargando amigos…")
    val whatToShare = Tr("What to share", "Qué compartir")
    val catMods = Tr("Mods", "Mods")
    val catResourcePacks = Tr("Resource packs", "Paquetes de recursos")
    val catShaderPacks = Tr("Shader packs", "Paquetes de shaders")
    /**
     * The path names config/, defaultconfigs/, options.txt, servers.dat and the folders in
     * catOther stay identical in both languages because they name real files, not words.
     */
    val catConfig = Tr("Configs (config/ and defaultconfigs/)",
        "Configuraciones (config/ y defaultconfigs/)")
    val catOptions = Tr("Game options (options.txt, without key binds)",
        "Opciones del juego (options.txt, sin asignaciones de teclas)")
    val catServers = Tr("Server list (servers.dat)", "Lista de servidores (servers.dat)")
    val catOther = Tr("Known content folders (kubejs/, scripts/, global_packs/, …)",
        "Carpetas de contenido conocidas (kubejs/, scripts/, global_packs/, …)")
    /**
     * joinNote restates part of this list (worlds, accounts, key binds), so editing one without
     * the other makes the two screens disagree.
     */
    val neverShared = Tr(
        "Never shared: worlds, screenshots, logs, crash reports, accounts and your key binds.",
        "Nunca se comparten: mundos, capturas, registros, informes de errores, cuentas ni tus asignaciones de teclas.",
    )
    val sharing = Tr("Sharing…", "Compartiendo…")

    // --- Owner: optional extra folders ---
    val optionalFoldersTitle = Tr("Other folders in this instance",
        "Otras carpetas de esta instancia")
    /**
     * Each concatenated piece ends with a space so the joined text reads as one paragraph;
     * dropping that space would run two words together.
     */
    val optionalFoldersWarning = Tr(
        "Not shared unless you tick them. Some mods keep account or login data in their own " +
            "folder: only tick folders you know hold no personal data.",
        "No se comparten salvo que las marques. Algunos mods guardan datos de cuenta o de inicio " +
            "de sesión en su propia carpeta: marca solo carpetas que sepas que no tienen datos " +
            "personales.",
    )
    /**
     * %d takes a file count, so 12 would read "Files that will be shared: 12".
     */
    val filesToShare = Tr("Files that will be shared: %d", "Archivos que se compartirán: %d")
    /**
     * There is a single %s, so several folder names have to be joined into one string before
     * formatting.
     */
    val alsoManages =
        Tr("This update also manages: %s", "Esta actualización también gestiona: %s")
    /**
     * This confirmation and untouchedCount below both promise that the member's files in newly
     * managed folders are kept, so they should change together.
     */
    val alsoManagesConfirm = Tr(
        "I understand: the sync adds the owner's files there (it never removes my files in these " +
            "new folders)",
        "Entendido: la sincronización añade ahí los archivos del propietario (nunca quita mis " +
            "archivos de estas carpetas nuevas)",
    )
    val untouchedCount =
        Tr("Your files in newly managed folders (kept): %d",
            "Tus archivos en carpetas recién gestionadas (se conservan): %d")
    /**
     * The 50 MB figure is written into the text rather than passed as an argument, so it does not
     * follow any size limit in code; tooLarge, by contrast, takes its limit as %2$d.
     */
    val leftOut = Tr(
        "Not shared (their authors only allow downloads from CurseForge, or they are larger " +
            "than 50 MB): %s",
        "No compartidos (sus autores solo permiten descargarlos desde CurseForge, o pesan más de " +
            "50 MB): %s",
    )

    // --- Owner: manage ---
    val sharedTitle = Tr("Shared instance", "Instancia compartida")
    /**
     * membersOne has no placeholder while membersMany reads "Members: %d", so a count of 1 can
     * have its own wording; noMembers gives separate text for the empty case.
     */
    val membersOne = Tr("1 member", "1 miembro")
    val membersMany = Tr("Members: %d", "Miembros: %d")
    val members = Tr("Members", "Miembros")
    val noMembers = Tr("Nobody has joined yet.", "Todavía no se ha unido nadie.")
    val remove = Tr("Remove", "Quitar")
    val removeMemberTitle = Tr("Remove %s?", "¿Quitar a %s?")
    val removeMemberBody = Tr(
        "They keep their files but stop getting updates and cannot join again.",
        "Conserva sus archivos, pero deja de recibir actualizaciones y no puede volver a unirse.",
    )
    val publishUpdate = Tr("Publish update", "Publicar actualización")
    val changelogLabel = Tr("What changed (optional)", "Qué ha cambiado (opcional)")
    val publishing = Tr("Publishing…", "Publicando…")
    val published = Tr("Published version %d", "Versión %d publicada")
    /**
     * The \$ escapes Kotlin's string template, so the stored text holds %1$d, %2$d and %3$d.
     * Arguments go in the order added, removed, updated, so 3, 1, 2 would give "Unpublished
     * changes: 3 added, 1 removed, 2 updated".
     */
    val unpublished = Tr("Unpublished changes: %1\$d added, %2\$d removed, %3\$d updated",
        "Cambios sin publicar: %1\$d añadidos, %2\$d quitados, %3\$d actualizados")
    /**
     * Both arguments are strings, old Minecraft version first and new second as the arrow shows;
     * the arrow itself is literal text in both languages.
     */
    val unpublishedGame =
        Tr("Unpublished change: Minecraft %1\$s → %2\$s", "Cambio sin publicar: Minecraft %1\$s → %2\$s")
    val allPublished = Tr("Everything is published (version %d).",
        "Todo está publicado (versión %d).")
    val history = Tr("Version history", "Historial de versiones")
    val versionLine = Tr("Version %d", "Versión %d")

    // --- Owner: who can join ---
    val access = Tr("Access", "Acceso")
    val saveAccess = Tr("Save access", "Guardar acceso")
    val accessSaved = Tr("Access changed", "Acceso cambiado")

    // --- Owner: rename + stop sharing ---
    val name = Tr("Name", "Nombre")
    val rename = Tr("Rename", "Cambiar nombre")
    val stopSharing = Tr("Stop sharing", "Dejar de compartir")
    val stopSharingTitle = Tr("Stop sharing %s?", "¿Dejar de compartir %s?")
    /**
     * The escaped quotes wrap a phrase that matches the opening of noLongerShared in each
     * language, which is what members then see; keep both wordings aligned.
     */
    val stopSharingBody = Tr(
        "Members keep their files but stop getting updates and see \"No longer shared\". " +
            "The link stops working. This cannot be undone.",
        "Los miembros conservan sus archivos, pero dejan de recibir actualizaciones y ven " +
            "\"Ya no se comparte\". El enlace deja de funcionar. No se puede deshacer.",
    )
    val stoppedSharing = Tr("%s is no longer shared", "%s ya no se comparte")
    val qrHint = Tr("Scan to open the page", "Escanea para abrir la página")
    val open = Tr("Open", "Abrir")

    // --- Member: instance page ---
    val updateAvailable = Tr("Update available: version %d", "Actualización disponible: versión %d")
    /**
     * updateAvailable and upToDate each take a version number, so 7 would give "Up to date
     * (version 7)".
     */
    val upToDate = Tr("Up to date (version %d)", "Al día (versión %d)")
    val sharedBy = Tr("Shared by %s", "Compartida por %s")
    val reviewUpdate = Tr("Review update", "Revisar actualización")
    val checkNow = Tr("Check for updates", "Buscar actualizaciones")
    /**
     * noLongerShared covers the owner ending the share and noAccess covers the member losing
     * access; both promise that local files stay unchanged.
     */
    val noLongerShared = Tr(
        "No longer shared: the owner stopped sharing this instance. Your files stay as they are.",
        "Ya no se comparte: el propietario dejó de compartir esta instancia. Tus archivos se " +
            "quedan como están.",
    )
    val noAccess = Tr(
        "You no longer have access to this shared instance. Your files stay as they are.",
        "Ya no tienes acceso a esta instancia compartida. Tus archivos se quedan como están.",
    )
    val leave = Tr("Leave", "Salir")
    val leaveTitle = Tr("Leave %s?", "¿Salir de %s?")
    val leaveBody = Tr(
        "The instance and its files stay; it just stops getting updates.",
        "La instancia y sus archivos se quedan; solo deja de recibir actualizaciones.",
    )
    val left = Tr("Left the shared instance", "Has salido de la instancia compartida")
    /**
     * rollback and rolledBack take the target version number, and noPrevious is the error text for
     * the case where no earlier version exists.
     */
    val rollback = Tr("Roll back to version %d", "Volver a la versión %d")
    val rolledBack = Tr("Rolled back to version %d", "Vuelta a la versión %d")
    val checkFailed =
        Tr("Could not check for updates: %s", "No se pudieron buscar actualizaciones: %s")

    // --- Member: update preview ---
    val updateTitle = Tr("Update to version %d", "Actualizar a la versión %d")
    val added = Tr("Added", "Añadido")
    val removed = Tr("Removed", "Quitado")
    val updated = Tr("Updated", "Actualizado")
    /**
     * Same argument order as unpublishedGame: old version first, new version second.
     */
    val gameChange =
        Tr("Minecraft: %1\$s → %2\$s", "Minecraft: %1\$s → %2\$s")
    val yourChanges = Tr("Your own changes", "Tus propios cambios")
    val extrasCount = Tr("Files you added: %d", "Archivos que añadiste: %d")
    val modifiedCount = Tr("Files you changed: %d", "Archivos que cambiaste: %d")
    val missingCount = Tr("Files you removed: %d", "Archivos que quitaste: %d")
    val keepExtras = Tr("Keep my extra mods", "Conservar mis mods extra")
    /**
     * keepExtras and matchExactly describe the two sync choices and which of the member's files go
     * to the trash, so a change to either mode's behaviour needs the matching text changed here.
     */
    val keepExtrasBody = Tr(
        "Files you added stay. Changed configs follow the owner's version; your copies go to " +
            "the trash as a backup.",
        "Los archivos que añadiste se quedan. Las configuraciones cambiadas siguen la versión " +
            "del propietario; tus copias van a la papelera como copia de seguridad.",
    )
    val matchExactly = Tr("Match exactly", "Igualar exactamente")
    /**
     * %s takes the member's files to be trashed as one string. andMore ("and %d more") can shorten
     * a long list, and matchExactlyNone fits the case where that list is empty.
     */
    val matchExactlyBody = Tr(
        "Also moves these files of yours to the trash: %s",
        "También mueve a la papelera estos archivos tuyos: %s",
    )
    val matchExactlyNone = Tr(
        "Same files as the owner. Anything else in these folders goes to the trash.",
        "Los mismos archivos que el propietario. Todo lo demás de estas carpetas va a la papelera.",
    )
    val nothingChanges = Tr("Nothing changes on disk.", "No cambia nada en el disco.")
    /**
     * The first argument counts downloads and the second counts files moved to the trash, so 4 and
     * 2 would give "To download: 4 · to the trash: 2"; nothingChanges fits the case where both are
     * zero.
     */
    val planSummary = Tr("To download: %1\$d · to the trash: %2\$d",
        "Para descargar: %1\$d · a la papelera: %2\$d")
    val sync = Tr("Sync", "Sincronizar")
    val syncing = Tr("Syncing…", "Sincronizando…")
    val synced = Tr("Synced to version %d", "Sincronizada con la versión %d")
    val andMore = Tr("and %d more", "y %d más")

    // --- Member: join from code ---
    val joinTitle = Tr("Join shared instance", "Unirse a una instancia compartida")
    val joinInstall = Tr("Join and install", "Unirse e instalar")
    val joining = Tr("Joining…", "Uniéndose…")
    val joined =
        Tr("%s joined and installed", "Te has unido a %s y se ha instalado")
    val reading = Tr("Reading the shared instance…", "Leyendo la instancia compartida…")
    val minecraft = Tr("Minecraft", "Minecraft")
    val loader = Tr("Loader", "Cargador")
    val modsCount = Tr("Mods", "Mods")
    val filesCount = Tr("Files", "Archivos")
    val downloadSize = Tr("Download size", "Tamaño de la descarga")
    /**
     * %1$d counts files fetched from the named public hosts and %2$d counts files uploaded by the
     * owner, so 40 and 3 would read "40 files from Modrinth, CurseForge, GitHub or GitLab (hash
     * checked), 3 uploaded by the owner".
     */
    val sources = Tr(
        "%1\$d files from Modrinth, CurseForge, GitHub or GitLab (hash checked), " +
            "%2\$d uploaded by the owner",
        "%1\$d archivos de Modrinth, CurseForge, GitHub o GitLab (con hash comprobado), " +
            "%2\$d subidos por el propietario",
    )
    val joinNote = Tr(
        "A new linked instance is created. Updates are never installed without your click. " +
            "Worlds, accounts and key binds are never part of a share.",
        "Se crea una nueva instancia vinculada. Las actualizaciones nunca se instalan sin tu " +
            "clic. Los mundos, las cuentas y las asignaciones de teclas nunca forman parte de " +
            "lo compartido.",
    )
    /**
     * The …/i/<code> pattern is literal text shown to the user, not a placeholder; only the
     * Spanish translates the word inside the angle brackets.
     */
    val instanceLinkHint = Tr(
        "Shared instance links (…/i/<code>) open the join preview.",
        "Los enlaces de instancias compartidas (…/i/<código>) abren la vista previa para unirte.",
    )

    // --- Errors ---
    val invalidCode = Tr(
        "That is not a shared instance code or link.",
        "Eso no es un código ni un enlace de instancia compartida.",
    )
    val notShared = Tr(
        "This instance is not linked to a shared instance.",
        "Esta instancia no está vinculada a una instancia compartida.",
    )
    val noPrevious = Tr(
        "There is no earlier version to roll back to.",
        "No hay una versión anterior a la que volver.",
    )
    val badManifest = Tr(
        "The shared instance has invalid content and was not installed: %s",
        "La instancia compartida tiene contenido no válido y no se instaló: %s",
    )
    /**
     * Both arguments are whole megabytes for %d, total first and limit second, so 620 and 500
     * would give "Uploaded files would total 620 MB; the limit is 500 MB."
     */
    val tooLarge = Tr(
        "Uploaded files would total %1\$d MB; the limit is %2\$d MB. Untick a category or " +
            "remove large files.",
        "Los archivos subidos sumarían %1\$d MB; el límite es %2\$d MB. Desmarca una categoría o " +
            "quita archivos grandes.",
    )
    /**
     * %d is the file-count limit, not the actual count, as the wording "More than %d files" shows.
     */
    val tooManyFiles = Tr(
        "More than %d files: untick a category.",
        "Más de %d archivos: desmarca una categoría.",
    )
    /**
     * The › marks a path through the UI that ends at the reviewUpdate button text; renaming that
     * button should update this hint in both languages too.
     */
    val beforeLaunch = Tr(
        "Shared instance: version %d is available (instance page › Review update).",
        "Instancia compartida: la versión %d está disponible (página de la instancia › Revisar actualización).",
    )
    /**
     * %s takes the instance name and comes first, so an instance named "MyPack" would read
     * "MyPack: shared instance update available".
     */
    val startupNotice = Tr(
        "%s: shared instance update available",
        "%s: actualización de instancia compartida disponible",
    )
}
