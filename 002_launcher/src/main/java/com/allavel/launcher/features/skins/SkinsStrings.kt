/*
 * Holds the user-facing messages of the skins screen as Tr pairs, English first and Spanish
 * second. They are grouped by where they appear: header and controls, capes, the local library,
 * activity labels, the signed-out state, the 3D preview, the player-or-link source panel with its
 * lookup and download errors, result notices, skin-file validation and Minecraft Services errors.
 * The object only declares read-only properties, and no code here formats text or picks a
 * language. Several entries carry %s or %d slots for the caller to fill, and both variants of each
 * entry keep the same slots in the same order, so one set of arguments serves either language.
 */
package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.Tr

/**
 * User-facing text of the skins screen, English and Spanish side by side.
 */
internal object SkinsStrings {
    val title = Tr("Skins & capes", "Skins y capas")
    /**
     * The single %s slot sits before the edition name, and both variants read the same, so only
     * the inserted value changes what is shown.
     */
    val subtitle = Tr("%s · Minecraft: Java Edition", "%s · Minecraft: Java Edition")
    val open = Tr("Skins", "Skins")
    val currentSkin = Tr("Current skin", "Skin actual")
    val model = Tr("Model", "Modelo")
    val classic = Tr("Classic", "Clásico")
    val slim = Tr("Slim", "Delgado")
    val uploadFile = Tr("Upload PNG…", "Subir PNG…")
    val resetSkin = Tr("Reset skin", "Restablecer skin")
    /**
     * Has no slot, and it names the library save that saveCurrent performs, so the two wordings
     * should stay in step.
     */
    val resetConfirm = Tr(
        "Reset your skin to the default one? Save it to the library first if you want to keep it.",
        "¿Restablecer tu skin a la predeterminada? Guárdala antes en la biblioteca si quieres conservarla.",
    )
    val saveCurrent = Tr("Save to library", "Guardar en la biblioteca")
    /**
     * Names the two accepted sizes, 64×64 and 64×32; invalidSize repeats the same pair, so a
     * change to the accepted sizes means editing both entries.
     */
    val chooseSkinFile = Tr("Choose a skin (PNG, 64×64 or 64×32)", "Elige una skin (PNG, 64×64 o 64×32)")
    val apply = Tr("Apply", "Aplicar")

    val capes = Tr("Capes", "Capas")
    val noCapes = Tr("This account has no capes.", "Esta cuenta no tiene capas.")
    val noCape = Tr("No cape", "Sin capa")
    val equipped = Tr("Equipped", "Equipada")

    val library = Tr("Skin library", "Biblioteca de skins")
    val libraryHint = Tr(
        "Saved on this computer. Apply one to change your skin.",
        "Guardadas en este equipo. Aplica una para cambiar tu skin.",
    )
    val libraryEmpty = Tr(
        "No saved skins yet. Save your current skin or add a PNG.",
        "Aún no hay skins guardadas. Guarda tu skin actual o añade un PNG.",
    )
    val addToLibrary = Tr("Add PNG…", "Añadir PNG…")
    val skinName = Tr("Name", "Nombre")
    val newSkinName = Tr("My skin", "Mi skin")
    val deleteSaved = Tr("Delete saved skin", "Eliminar skin guardada")
    /**
     * The escaped quotes wrap the %s slot, so the saved skin's name appears in quotation marks in
     * both languages; savedToLibrary, deletedFromLibrary and libraryFileMissing follow the same
     * pattern.
     */
    val deleteSavedConfirm = Tr(
        "Move \"%s\" to the launcher trash?",
        "¿Mover \"%s\" a la papelera del launcher?",
    )
    val renameSaved = Tr("Rename saved skin", "Renombrar skin guardada")

    // Activity labels.
    val busyLoading = Tr("Loading profile…", "Cargando perfil…")
    /**
     * Each busy label names one kind of ongoing work and takes no slot, so it can be shown as it
     * stands.
     */
    val busyUploading = Tr("Changing skin…", "Cambiando skin…")
    val busyResetting = Tr("Resetting skin…", "Restableciendo skin…")
    val busyCape = Tr("Changing cape…", "Cambiando capa…")

    // Shown when nobody is signed in with Microsoft: browsing skins and the local library
    // still work; applying a skin needs the account.
    val subtitleSignedOut = Tr("Minecraft: Java Edition", "Minecraft: Java Edition")
    val signInToApply = Tr(
        "Sign in with a Microsoft account to change your skin. You can still look up players, preview skins and save them to your library.",
        "Inicia sesión con una cuenta de Microsoft para cambiar tu skin. Aun así puedes buscar jugadores, previsualizar skins y guardarlas en tu biblioteca.",
    )

    // The 3D preview. %s is what it is showing.
    val preview = Tr("Preview", "Vista previa")
    /**
     * Written so that a lower-case phrase such as previewEmpty fits after "of" or "de", giving "3D
     * model of an empty mannequin (no skin loaded)". The sentence lists every way to rotate, zoom
     * and reset, which matches the labels below it.
     */
    val previewDescription = Tr(
        "3D model of %s. Drag or use the arrow keys to rotate, the mouse wheel or plus and minus to zoom, Home to reset the view.",
        "Modelo 3D de %s. Arrastra o usa las flechas para girarlo, la rueda del ratón o más y menos para acercar, Inicio para restablecer la vista.",
    )
    val previewEmpty = Tr("an empty mannequin (no skin loaded)", "un maniquí vacío (sin skin cargada)")
    /**
     * Takes the same kind of phrase as previewDescription, giving "Showing: an empty mannequin (no
     * skin loaded)".
     */
    val showing = Tr("Showing: %s", "Mostrando: %s")
    val showCape = Tr("Show cape", "Mostrar capa")
    val turnAround = Tr("Turn around", "Dar la vuelta")
    val resetView = Tr("Reset view", "Restablecer vista")
    val rotateLeft = Tr("Rotate left", "Girar a la izquierda")
    val rotateRight = Tr("Rotate right", "Girar a la derecha")
    val zoomIn = Tr("Zoom in", "Acercar")
    val zoomOut = Tr("Zoom out", "Alejar")
    val viewerHint = Tr("Drag to rotate · mouse wheel to zoom", "Arrastra para girar · rueda del ratón para acercar")

    // The "Get a skin" source panel. %s is the player whose skin is shown.
    val skinOf = Tr("%s's skin", "skin de %s")
    val getSkin = Tr("Get a skin", "Conseguir una skin")
    val lookupLabel = Tr("Player name or link", "Nombre de jugador o enlace")
    val lookupButton = Tr("Look up", "Buscar")
    val paste = Tr("Paste", "Pegar")
    /**
     * Lists every input form the panel accepts, and the error texts below cover each of them, so a
     * new source kind touches both this hint and those errors.
     */
    val getSkinHint = Tr(
        "Type a Minecraft name, or paste a NameMC skin or profile link, a textures.minecraft.net link or an https link to a PNG. You can also drop a PNG file on this page.",
        "Escribe un nombre de Minecraft o pega un enlace de skin o de perfil de NameMC, un enlace de textures.minecraft.net o un enlace https a un PNG. También puedes soltar un archivo PNG en esta página.",
    )
    val dropOverlay = Tr("Drop a skin PNG to preview it", "Suelta un PNG de skin para previsualizarlo")
    val lookingUp = Tr("Looking up…", "Buscando…")
    val previewing = Tr("Previewing %s", "Vista previa de %s")
    /**
     * The origin labels take no slot, and each one describes one kind of source: player lookup,
     * NameMC, texture link, image link, file, clipboard or library.
     */
    val originPlayer = Tr("Player skin from Mojang", "Skin de jugador de Mojang")
    val originNameMc = Tr("NameMC skin", "Skin de NameMC")
    val originTexture = Tr("Minecraft texture", "Textura de Minecraft")
    val originLink = Tr("Image link", "Enlace de imagen")
    val originFile = Tr("PNG file", "Archivo PNG")
    val originClipboard = Tr("From the clipboard", "Desde el portapapeles")
    val originLibrary = Tr("From your library", "De tu biblioteca")
    val backToMine = Tr("Back to my skin", "Volver a mi skin")
    val closePreview = Tr("Close preview", "Cerrar vista previa")
    val previewSaved = Tr("Preview %s", "Previsualizar %s")
    val pasteEmpty = Tr(
        "The clipboard has no skin image, PNG file or link.",
        "El portapapeles no tiene una imagen de skin, un archivo PNG ni un enlace.",
    )
    val sourceEmpty = Tr("Type a player name or paste a link.", "Escribe un nombre de jugador o pega un enlace.")
    val sourceUnrecognised = Tr(
        "That is not a Minecraft name or a link to a skin.",
        "Eso no es un nombre de Minecraft ni un enlace a una skin.",
    )
    /**
     * Names the two NameMC path forms, /skin/ and /profile/; other NameMC links get this text
     * instead of sourceUnrecognised.
     */
    val sourceNameMcOther = Tr(
        "Use a NameMC skin link (namemc.com/skin/…) or profile link (namemc.com/profile/…).",
        "Usa un enlace de skin (namemc.com/skin/…) o de perfil (namemc.com/profile/…) de NameMC.",
    )
    /**
     * The 3-to-16 range is plain text, not a slot, so a change to the name rule means editing both
     * variants by hand.
     */
    val invalidPlayerName = Tr(
        "Minecraft names have 3 to 16 letters, digits or underscores.",
        "Los nombres de Minecraft tienen de 3 a 16 letras, cifras o guiones bajos.",
    )
    val httpsOnly = Tr("Only https links can be downloaded.", "Solo se pueden descargar enlaces https.")
    val playerNotFound = Tr("Player not found: %s", "Jugador no encontrado: %s")
    val playerNoSkin = Tr(
        "%s uses a default skin, so there is no skin file to show.",
        "%s usa una skin predeterminada, así que no hay archivo de skin que mostrar.",
    )
    /**
     * The %d slot takes the wait in whole seconds, so 30 yields "Try again in 30 s."
     */
    val lookupRateLimited = Tr(
        "Mojang is limiting player lookups right now. Try again in %d s.",
        "Mojang está limitando las búsquedas de jugadores. Inténtalo de nuevo en %d s.",
    )
    /**
     * The %d slot takes the HTTP status code, so 503 yields "...answered with an error (HTTP
     * 503)."
     */
    val lookupFailed = Tr(
        "Mojang's player lookup answered with an error (HTTP %d).",
        "La búsqueda de jugadores de Mojang respondió con un error (HTTP %d).",
    )
    val lookupBadResponse = Tr(
        "Mojang sent an unexpected answer for this player.",
        "Mojang envió una respuesta inesperada para este jugador.",
    )
    val lookupUnavailable = Tr(
        "Player lookups are not available.",
        "Las búsquedas de jugadores no están disponibles.",
    )
    /**
     * Gives a manual route around the block: download from the page, then drop the PNG, which
     * dropOverlay accepts.
     */
    val nameMcBlocked = Tr(
        "NameMC blocked the download; open the page, use its Download button, then drop the PNG here.",
        "NameMC bloqueó la descarga; abre la página, usa su botón Download y luego suelta el PNG aquí.",
    )
    val nameMcNotFound = Tr(
        "NameMC has no skin with this id.",
        "NameMC no tiene ninguna skin con este id.",
    )
    /**
     * The status 404 is fixed in the text, unlike downloadFailed below, which takes any status
     * code through its %d slot.
     */
    val imageNotFound = Tr("The image was not found (HTTP 404).", "No se encontró la imagen (HTTP 404).")
    val downloadFailed = Tr(
        "The image could not be downloaded (HTTP %d).",
        "No se pudo descargar la imagen (HTTP %d).",
    )
    val downloadNetwork = Tr(
        "Could not download the image. Check your connection.",
        "No se pudo descargar la imagen. Revisa tu conexión.",
    )
    /**
     * Has no slot, so the refused address itself is not shown to the user.
     */
    val redirectRefused = Tr(
        "The link redirected to a non-https address, so it was not followed.",
        "El enlace redirigía a una dirección que no es https, así que no se siguió.",
    )

    /**
     * Success notices have no slot except savedToLibrary and deletedFromLibrary, which take the
     * skin's name.
     */
    val skinChanged = Tr("Skin changed. It can take a minute to show on servers.", "Skin cambiada. Puede tardar un minuto en verse en los servidores.")
    val skinReset = Tr("Skin reset to the default.", "Skin restablecida a la predeterminada.")
    val capeEquipped = Tr("Cape equipped.", "Capa equipada.")
    val capeHidden = Tr("Cape hidden.", "Capa oculta.")
    val savedToLibrary = Tr("Saved \"%s\" to the skin library.", "\"%s\" guardada en la biblioteca de skins.")
    val deletedFromLibrary = Tr("Moved \"%s\" to the trash.", "\"%s\" movida a la papelera.")

    // Library and texture failures.
    val noCurrentSkin = Tr("This account has no custom skin to save.", "Esta cuenta no tiene una skin personalizada que guardar.")
    val textureUnavailable = Tr("Could not download the skin texture.", "No se pudo descargar la textura de la skin.")
    /**
     * The %s slot takes a description of why reading failed, inserted after the colon.
     */
    val readFailed = Tr("Couldn't read the skin: %s", "No se pudo leer la skin: %s")
    val libraryFileMissing = Tr("The file of \"%s\" is missing from the skin library.", "Falta el archivo de \"%s\" en la biblioteca de skins.")
    val invalidUrl = Tr("Enter an http(s) link to a PNG image.", "Introduce un enlace http(s) a una imagen PNG.")

    // Skin-file validation.
    val invalidEmpty = Tr("The file is empty or could not be read.", "El archivo está vacío o no se pudo leer.")
    /**
     * The %d slot takes the limit in kilobytes, not bytes, so a limit of 24 reads "(at most 24
     * KB)".
     */
    val invalidTooLarge = Tr("The file is too large for a skin (at most %d KB).", "El archivo es demasiado grande para una skin (máximo %d KB).")
    val invalidNotPng = Tr("This is not a PNG image.", "No es una imagen PNG.")
    /**
     * Two %d slots, width first and then height, in the same order in both languages, so a 128 by
     * 128 image reads "this image is 128×128."
     */
    val invalidSize = Tr("A skin must be 64×64 or 64×32 pixels; this image is %d×%d.", "Una skin debe medir 64×64 o 64×32 píxeles; esta imagen mide %d×%d.")
    val invalidCorrupt = Tr("The PNG could not be decoded (damaged file?).", "No se pudo decodificar el PNG (¿archivo dañado?).")

    // Minecraft Services errors.
    val errorUnauthorized = Tr("Your Minecraft session expired. Sign in to this account again.", "Tu sesión de Minecraft caducó. Vuelve a iniciar sesión con esta cuenta.")
    /**
     * Unlike lookupRateLimited, this text has no wait-time slot and only suggests a few minutes.
     */
    val errorRateLimited = Tr("Too many changes. Minecraft limits how often a skin or cape can change; try again in a few minutes.", "Demasiados cambios. Minecraft limita la frecuencia de cambios de skin o capa; inténtalo de nuevo en unos minutos.")
    val errorNoJava = Tr("This account does not own Minecraft: Java Edition (or has no Java profile yet), so its skin cannot be changed.", "Esta cuenta no tiene Minecraft: Java Edition (o aún no tiene perfil de Java), así que no se puede cambiar su skin.")
    /**
     * errorRejected and errorHttp each take one %s with detail text after the colon, while the
     * other Services errors are fixed sentences.
     */
    val errorRejected = Tr("Minecraft refused the change: %s", "Minecraft rechazó el cambio: %s")
    val errorHttp = Tr("Minecraft Services error: %s", "Error de Minecraft Services: %s")
    val errorNetwork = Tr("Could not reach Minecraft Services. Check your connection.", "No se pudo conectar con Minecraft Services. Revisa tu conexión.")
    val errorBadResponse = Tr("Minecraft Services sent an unexpected answer.", "Minecraft Services envió una respuesta inesperada.")
}
