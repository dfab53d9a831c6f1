/*
 * Holds the visible text for the friends list, requests, presence, invites, world hosting,
 * profile, privacy, chat, reporting and setup sharing as properties of a single object with no
 * logic and no mutable state. Each entry is a Tr built from an English string followed by its
 * Spanish counterpart. Many texts carry %s or %d placeholders that receive values outside this
 * object, so every pair has to keep the same placeholders in the same order. Four properties are
 * lists of three entries, one per time unit, so a caller picks an entry by index before supplying
 * the number.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.i18n.Tr

/**
 * All visible text on the Friends panel and the hosting-to-friends indicator
 * (bilingual). Error messages turn the backend's error codes into something
 * a kid understands.
 */
object FriendsStrings {
    val title = Tr("Friends", "Amigos")
    val subtitle = Tr(
        "See what your friends are playing and join them",
        "Mira a qué juegan tus amigos y únete a ellos",
    )

    val signInTitle = Tr(
        "Sign in to Allavel to add friends",
        "Inicia sesión en Allavel para añadir amigos",
    )
    val signInBody = Tr(
        "Friends use your Allavel account. Your Microsoft account stays as it is and is only used to play.",
        "Los amigos usan tu cuenta de Allavel. Tu cuenta de Microsoft no cambia y solo se usa para jugar.",
    )
    val signIn = Tr("Sign in to Allavel", "Iniciar sesión en Allavel")
    val signingIn = Tr("Finish signing in in your browser…", "Termina de iniciar sesión en tu navegador…")

    val yourCode = Tr("Your friend code", "Tu código de amigo")
    val yourCodeHint = Tr(
        "Share it so friends can add you.",
        "Compártelo para que tus amigos te añadan.",
    )
    val copy = Tr("Copy code", "Copiar código")
    val copied = Tr("Friend code copied", "Código de amigo copiado")

    val addFriend = Tr("Add a friend", "Añadir un amigo")
    /**
     * The sample ABCD-EFGH is eight characters split four and four by a hyphen, which matches the
     * length that invalidCode states; if the accepted code format changes, this hint and
     * invalidCode need new text in both languages.
     */
    val codeField = Tr("Friend code (e.g. ABCD-EFGH)", "Código de amigo (p. ej. ABCD-EFGH)")
    val send = Tr("Send request", "Enviar solicitud")
    val invalidCode = Tr(
        "A friend code has 8 letters and numbers, like ABCD-EFGH.",
        "Un código de amigo tiene 8 letras y números, como ABCD-EFGH.",
    )
    /**
     * This and nowFriends each take one %s. It sits at the end of the English sentence but in the
     * middle of the Spanish one, so the whole sentence has to be formatted rather than a value
     * appended to a fixed prefix.
     */
    val requestSent = Tr("Friend request sent to %s", "Solicitud de amistad enviada a %s")
    val nowFriends = Tr("You and %s are now friends", "Ahora %s y tú sois amigos")

    val shareServer = Tr(
        "Let friends see the server I'm on",
        "Permitir que mis amigos vean en qué servidor estoy",
    )
    val shareServerHint = Tr(
        "Friends see the server when you join it from the launcher, and can join you. Only friends, never anyone else.",
        "Tus amigos ven el servidor cuando entras desde el launcher y pueden unirse. Solo tus amigos, nadie más.",
    )

    val requests = Tr("Friend requests", "Solicitudes de amistad")
    val incomingFrom = Tr("Wants to be your friend", "Quiere ser tu amigo")
    val outgoingTo = Tr("Request sent · waiting for an answer", "Solicitud enviada · esperando respuesta")
    val accept = Tr("Accept", "Aceptar")
    val decline = Tr("Decline", "Rechazar")
    val cancel = Tr("Cancel request", "Cancelar solicitud")

    /**
     * The number is the count of friends online, not the list size: with 12 friends of whom 3 are
     * online, passing 3 yields "Friends · 3 online".
     */
    val friendsCount = Tr("Friends · %d online", "Amigos · %d en línea")
    val noFriendsTitle = Tr("No friends yet", "Aún no tienes amigos")
    val noFriendsBody = Tr(
        "Send your friend code to a friend, or add theirs above.",
        "Envía tu código de amigo a un amigo o añade el suyo arriba.",
    )
    val blocked = Tr("Blocked", "Bloqueados")
    val unblock = Tr("Unblock", "Desbloquear")

    val join = Tr("Join", "Unirse")
    val more = Tr("More", "Más")
    val remove = Tr("Remove friend", "Eliminar amigo")
    val block = Tr("Block", "Bloquear")

    /**
     * Only the title takes the %s. The matching body is fixed text, and the same holds for
     * blockConfirmTitle and its body.
     */
    val removeConfirmTitle = Tr("Remove %s?", "¿Eliminar a %s?")
    val removeConfirmBody = Tr(
        "You will no longer see each other's status. You can add each other again later.",
        "Dejaréis de ver vuestro estado. Podéis volver a añadiros más tarde.",
    )
    /**
     * The body below tells the user that blocking also removes the friendship, blocks future
     * requests and sends no notice, so this text has to change if those effects change.
     */
    val blockConfirmTitle = Tr("Block %s?", "¿Bloquear a %s?")
    val blockConfirmBody = Tr(
        "They are removed from your friends and cannot send you requests. They are not told.",
        "Se elimina de tus amigos y no podrá enviarte solicitudes. No se le avisa.",
    )

    val loadFailed = Tr("Could not load your friends", "No se pudieron cargar tus amigos")

    // Presence lines under each friend.
    val playing = Tr("Playing %s", "Jugando a %s")
    /**
     * Two %s in the same order in both languages: the first follows "Playing"/"Jugando a" and the
     * second follows "on"/"en". Swapping the arguments swaps them in both translations.
     */
    val playingOn = Tr("Playing %s on %s", "Jugando a %s en %s")
    val inLauncher = Tr("In the launcher", "En el launcher")
    val online = Tr("Online", "En línea")
    val idle = Tr("Away", "Ausente")
    val offline = Tr("Offline", "Desconectado")

    // Notifications.
    val newRequest = Tr(
        "%s sent you a friend request",
        "%s te ha enviado una solicitud de amistad",
    )
    /**
     * Takes a %d count. newRequest, just above, takes a %s in the same opening position.
     */
    val pendingRequests = Tr(
        "You have %d friend requests",
        "Tienes %d solicitudes de amistad",
    )
    val open = Tr("Open", "Abrir")

    // Error messages.
    val errCodeNotFound = Tr(
        "No Allavel user has this friend code.",
        "Ningún usuario de Allavel tiene este código de amigo.",
    )
    val errSelf = Tr("That is your own friend code.", "Ese es tu propio código de amigo.")
    val errBlocked = Tr(
        "You blocked this user. Unblock them first.",
        "Has bloqueado a este usuario. Desbloquéalo primero.",
    )
    val errAlreadyFriends = Tr("You are already friends.", "Ya sois amigos.")
    val errRequestExists = Tr(
        "You already sent this user a request.",
        "Ya le enviaste una solicitud a este usuario.",
    )
    val errTooManyPending = Tr(
        "You have too many unanswered requests. Cancel some first.",
        "Tienes demasiadas solicitudes sin respuesta. Cancela algunas primero.",
    )
    /**
     * Differs from errTooManyPending. That text blames the sender's own unanswered requests, while
     * this one points at the receiving user, so the two texts describe separate conditions.
     */
    val errRecipientUnavailable = Tr(
        "This user cannot receive more requests right now.",
        "Este usuario no puede recibir más solicitudes ahora mismo.",
    )
    /**
     * The wording does not say whose list is full, so the same text fits either side of the
     * request.
     */
    val errFriendLimit = Tr(
        "A friends list is full.",
        "Una lista de amigos está llena.",
    )
    val errRateLimited = Tr(
        "Too many requests. Try again in a little while.",
        "Demasiadas solicitudes. Inténtalo de nuevo dentro de un rato.",
    )
    val errRequestGone = Tr("That request no longer exists.", "Esa solicitud ya no existe.")
    val errBlockLimit = Tr("You have blocked too many users.", "Has bloqueado a demasiados usuarios.")
    /**
     * Each language is joined from two literals with +. The English first part ends in ". " and
     * the Spanish first part ends in "no ", so the joined sentence keeps its space between words.
     */
    val errUnreadable = Tr(
        "The Allavel server sent an answer the launcher could not read. " +
            "Try again in a little while.",
        "El servidor de Allavel envió una respuesta que el launcher no pudo " +
            "leer. Inténtalo de nuevo dentro de un rato.",
    )
    /**
     * Unlike the fixed error texts above, this one takes a %s after the colon in both languages.
     */
    val errGeneric = Tr("Friends request failed: %s", "Falló la petición de amigos: %s")

    // Join-to-friends: world invites and the hosting-to-friends indicator.
    val inviteReceived = Tr("%s invited you to %s", "%s te invitó a %s")
    val invitesTitle = Tr("World invites", "Invitaciones a mundos")
    /**
     * The pattern is the same in both languages, two values joined by a middle dot: "A" and "B"
     * give "A · B". playedSession and newMessage follow the same idea with their own separators.
     */
    val inviteLine = Tr("%s · %s", "%s · %s")
    val inviteMods = Tr("Host's mods: %s", "Mods del anfitrión: %s")
    val dismiss = Tr("Dismiss", "Descartar")
    val hostingTitle = Tr("Open to friends", "Abierto a amigos")
    /**
     * The first %s is wrapped in escaped double quotes and the second follows "at"/"en". For
     * example, "Island" plus an address gives "\"Island\" is open to friends at" followed by that
     * address.
     */
    val hostingOnline = Tr(
        "\"%s\" is open to friends at %s",
        "\"%s\" está abierto a amigos en %s",
    )
    val hostingConnecting = Tr("Opening \"%s\" to friends…", "Abriendo \"%s\" a amigos…")
    /**
     * Two %s: the first is quoted like the other hosting texts and the second sits inside the
     * parentheses.
     */
    val hostingProblem = Tr(
        "\"%s\": the Allavel tunnel is not reachable (%s); retrying",
        "\"%s\": no se puede conectar al túnel de Allavel (%s); reintentando",
    )
    val copyAddress = Tr("Copy address", "Copiar dirección")
    val closeToFriends = Tr("Close to friends", "Cerrar a amigos")
    val addressCopied = Tr("Address copied", "Dirección copiada")

    val errNotFriends = Tr(
        "You can only invite friends",
        "Solo puedes invitar a amigos",
    )
    /**
     * This and errNotFriends take no placeholders. This text tells the user to wait for invites to
     * expire rather than to cancel them.
     */
    val errTooManyInvites = Tr(
        "Too many open invites; wait for some to expire",
        "Demasiadas invitaciones abiertas; espera a que caduquen algunas",
    )
    val hostingWorld = Tr("Hosting a world", "Hospedando un mundo")

    // ---- Friends & chat --------------------------------------------------
    //
    // Duration lists are indexed by unit: minutes, hours, days.

    val onlineFor = listOf(
        Tr("Online for %d min", "En línea desde hace %d min"),
        Tr("Online for %d h", "En línea desde hace %d h"),
        Tr("Online for %d d", "En línea desde hace %d d"),
    )
    /**
     * Uses the same three-unit order as onlineFor, so one unit index selects the matching entry in
     * both lists. Index 2 with 4 gives "Last seen 4 d ago". Any index outside 0..2 throws
     * IndexOutOfBoundsException from the list.
     */
    val lastSeen = listOf(
        Tr("Last seen %d min ago", "Visto por última vez hace %d min"),
        Tr("Last seen %d h ago", "Visto por última vez hace %d h"),
        Tr("Last seen %d d ago", "Visto por última vez hace %d d"),
    )

    // Search, sorting, favourites and nicknames.
    val search = Tr("Search friends", "Buscar amigos")
    val sortBy = Tr("Sort by", "Ordenar por")
    val sortStatus = Tr("Status", "Estado")
    val sortName = Tr("Name", "Nombre")
    val sortRecent = Tr("Recently online", "En línea recientemente")
    /**
     * The search query goes inside escaped double quotes, so "ste" shows as No friends match
     * "ste".
     */
    val noMatches = Tr("No friends match \"%s\".", "Ningún amigo coincide con \"%s\".")
    val favorite = Tr("Add %s to favourites", "Añadir a %s a favoritos")
    val unfavorite = Tr("Remove %s from favourites", "Quitar a %s de favoritos")
    /**
     * The English text is identical to messageField, but the Spanish differs ("Enviar un mensaje
     * a" here, "Mensaje para" there), so the two are not interchangeable.
     */
    val message = Tr("Message %s", "Enviar un mensaje a %s")
    val unreadCount = Tr("%d unread", "%d sin leer")
    val viewProfile = Tr("View profile", "Ver perfil")
    val setNickname = Tr("Set nickname", "Poner apodo")
    val nicknameTitle = Tr("Nickname for %s", "Apodo para %s")
    val nicknameField = Tr("Nickname (only you see it)", "Apodo (solo lo ves tú)")
    val nicknameClear = Tr("Clear nickname", "Quitar apodo")
    val save = Tr("Save", "Guardar")
    val mute = Tr("Mute notifications", "Silenciar notificaciones")
    val unmute = Tr("Unmute notifications", "Activar notificaciones")
    val muted = Tr("Muted", "Silenciado")

    // Adding friends by link or QR.
    val shareLink = Tr("Share link", "Enlace para compartir")
    val copyLink = Tr("Copy link", "Copiar enlace")
    val linkCopied = Tr("Friend link copied", "Enlace de amigo copiado")
    val showQr = Tr("Show QR code", "Mostrar código QR")
    val hideQr = Tr("Hide QR code", "Ocultar código QR")
    val qrHint = Tr(
        "Friends can scan the code or open the link to add you.",
        "Tus amigos pueden escanear el código o abrir el enlace para añadirte.",
    )
    val codeOrLink = Tr("Friend code or link", "Código o enlace de amigo")
    val linkTitle = Tr("Add a friend?", "¿Añadir un amigo?")
    val linkBody = Tr(
        "A link wants to send a friend request to the code %s. Send it?",
        "Un enlace quiere enviar una solicitud de amistad al código %s. ¿Enviarla?",
    )
    val badLink = Tr("This friend link is not valid.", "Este enlace de amigo no es válido.")

    // Profile, privacy and notification settings.
    val settingsTitle = Tr("Your profile and settings", "Tu perfil y ajustes")
    val yourProfile = Tr("Your profile", "Tu perfil")
    val editProfile = Tr("Edit profile", "Editar perfil")
    val bio = Tr("About me", "Sobre mí")
    /**
     * The maximum length arrives as %d, unlike the server limit in the next two texts, which is
     * written into the sentence.
     */
    val bioField = Tr("About me (friends only, %d characters max)", "Sobre mí (solo amigos, máximo %d caracteres)")
    val noBio = Tr("No bio yet.", "Aún no hay biografía.")
    val favoriteServers = Tr("Favourite servers", "Servidores favoritos")
    /**
     * The limit of 5 is literal text here and in badServers, in both languages. A different server
     * limit means editing all four strings.
     */
    val favoriteServersField = Tr("Favourite servers (one per line, up to 5)", "Servidores favoritos (uno por línea, hasta 5)")
    /**
     * The examples show a bare host and a host with an explicit port after a colon, the two forms
     * this message describes as valid.
     */
    val badServers = Tr("Up to 5 server addresses like play.example.com or play.example.com:25566.", "Hasta 5 direcciones de servidor como play.example.com o play.example.com:25566.")
    val showHead = Tr("Show my Minecraft head as my picture", "Mostrar mi cabeza de Minecraft como foto")
    val showHeadHint = Tr("Uses the active Minecraft account (%s). Friends' launchers load the head from mc-heads.net.", "Usa la cuenta de Minecraft activa (%s). Los launchers de tus amigos cargan la cabeza desde mc-heads.net.")
    val noMinecraftAccount = Tr("Add a Minecraft account to show its head.", "Añade una cuenta de Minecraft para mostrar su cabeza.")
    val friendsSince = Tr("Friends since %s", "Amigos desde %s")
    val mutualFriends = Tr("Friends in common", "Amigos en común")
    val noMutualFriends = Tr("No friends in common.", "Ningún amigo en común.")
    val playedTogether = Tr("Played together", "Jugado juntos")
    val playedTogetherNever = Tr("You have not played together yet (counted on this computer while you are on the same server or world).", "Aún no habéis jugado juntos (se cuenta en este ordenador mientras estáis en el mismo servidor o mundo).")
    /**
     * Follows the same minutes, hours, days order as onlineFor and lastSeen. Index 1 with 3 gives
     * "3 h together in total".
     */
    val playedTogetherTotal = listOf(
        Tr("%d min together in total", "%d min juntos en total"),
        Tr("%d h together in total", "%d h juntos en total"),
        Tr("%d d together in total", "%d d juntos en total"),
    )
    val playedSession = Tr("%s · %s", "%s · %s")
    /**
     * Bare durations in the same three-unit order, with identical text in both languages because
     * only the unit abbreviation appears.
     */
    val durations = listOf(Tr("%d min", "%d min"), Tr("%d h", "%d h"), Tr("%d d", "%d d"))
    val profileLoadFailed = Tr("Could not load the profile", "No se pudo cargar el perfil")
    val profileSaved = Tr("Profile saved", "Perfil guardado")
    val privacy = Tr("Privacy", "Privacidad")
    val privacyHint = Tr("Only your friends ever see these, never anyone else.", "Solo tus amigos ven esto, nunca nadie más.")
    val showGame = Tr("Show what I'm playing", "Mostrar a qué juego")
    val showGameHint = Tr("The instance or modpack and its version.", "La instancia o el modpack y su versión.")
    val showActivity = Tr("Show my activity", "Mostrar mi actividad")
    val showActivityHint = Tr("How long you have been online and when you were last seen.", "Cuánto tiempo llevas en línea y cuándo se te vio por última vez.")
    val appearOffline = Tr("Appear offline", "Aparecer desconectado")
    val appearOfflineHint = Tr("Friends see you as offline. You can still chat and play.", "Tus amigos te ven desconectado. Puedes seguir chateando y jugando.")
    val notifications = Tr("Notifications", "Notificaciones")
    val onlineAlerts = Tr("When friends come online", "Cuando un amigo se conecta")
    val alertsOff = Tr("Don't notify", "No avisar")
    val alertsFavorites = Tr("Favourites only", "Solo favoritos")
    /**
     * alertsOff, alertsFavorites and alertsAll are the three choices under onlineAlerts, ordered
     * from no alerts to every friend.
     */
    val alertsAll = Tr("All friends", "Todos los amigos")
    val messageNotifications = Tr("Notify me about new messages", "Avisarme de los mensajes nuevos")
    val messageSound = Tr("Play a sound for new messages", "Reproducir un sonido con los mensajes nuevos")
    val mutedHint = Tr("Muted friends never notify you.", "Los amigos silenciados nunca te avisan.")
    val friendOnline = Tr("%s is online", "%s está en línea")

    // The chat panel.
    val chatTitle = Tr("Chat with %s", "Chat con %s")
    val messageField = Tr("Message %s", "Mensaje para %s")
    val sendMessage = Tr("Send", "Enviar")
    /**
     * Two %d placeholders, filled in argument order. For example, 520 and 500 give "520 / 500
     * characters".
     */
    val messageTooLong = Tr("%d / %d characters", "%d / %d caracteres")
    val chatEmpty = Tr("No messages yet. Say hi!", "Aún no hay mensajes. ¡Saluda!")
    val loadOlder = Tr("Load older messages", "Cargar mensajes anteriores")
    /**
     * The 90-day period is literal text in both languages, not a placeholder.
     */
    val retention = Tr(
        "Messages are kept for 90 days. Links are never opened without asking.",
        "Los mensajes se guardan 90 días. Los enlaces nunca se abren sin preguntar.",
    )
    val chatNotFriends = Tr("You are no longer friends with this user.", "Ya no eres amigo de este usuario.")

    // Indicator and notification copy.
    val newMessage = Tr("%s: %s", "%s: %s")
    val unreadSummary = Tr("You have %d unread messages", "Tienes %d mensajes sin leer")
    val reply = Tr("Reply", "Responder")

    // Reporting a message.
    val report = Tr("Report message", "Denunciar mensaje")
    val reportTitle = Tr("Report this message?", "¿Denunciar este mensaje?")
    /**
     * The %s is the message author's name. It appears at the end of the English text but at the
     * very end of a different clause in Spanish ("No se avisa a %s"), so the sentence is formatted
     * whole.
     */
    val reportBody = Tr(
        "Allavel moderators receive a copy of the message. %s is not told.",
        "Los moderadores de Allavel reciben una copia del mensaje. No se avisa a %s.",
    )
    val reportReason = Tr("Reason", "Motivo")
    /**
     * The four reasons from reasonSpam to reasonOther are the choices under reportReason. "Spam"
     * is the same word in both languages.
     */
    val reasonSpam = Tr("Spam", "Spam")
    val reasonHarassment = Tr("Harassment", "Acoso")
    val reasonInappropriate = Tr("Inappropriate content", "Contenido inapropiado")
    val reasonOther = Tr("Something else", "Otra cosa")
    val alsoBlock = Tr("Also block %s", "Bloquear también a %s")
    val reported = Tr("Message reported. Thank you.", "Mensaje denunciado. Gracias.")
    // The options menu on a message.
    val messageOptions = Tr("Message options", "Opciones del mensaje")

    // Confirmation before opening a link sent in chat.
    val openLinkTitle = Tr("Open this link?", "¿Abrir este enlace?")
    /**
     * Two %s: the sender comes first and the link second, after a blank line made by \n\n so the
     * link stands on its own line.
     */
    val openLinkBody = Tr(
        "%s sent this link. Only open links you trust:\n\n%s",
        "%s envió este enlace. Abre solo enlaces en los que confíes:\n\n%s",
    )
    val openLink = Tr("Open link", "Abrir enlace")

    // Setup exchange.
    val getSetup = Tr("Get the same setup", "Obtener la misma configuración")
    val setupRequested = Tr(
        "Asked %s for their setup. They choose whether to share it.",
        "Le has pedido a %s su configuración. Decide si la comparte.",
    )
    val setupRequestIn = Tr("%s asks for your game setup", "%s te pide tu configuración del juego")
    /**
     * Variant of setupRequestIn with a second %s after "setup of"/"configuración de", for requests
     * that name something specific.
     */
    val setupRequestInNamed = Tr(
        "%s asks for your setup of %s",
        "%s te pide tu configuración de %s",
    )
    val setupRequestOut = Tr("You asked for their game setup", "Has pedido su configuración del juego")
    /**
     * Two %s in setupOfferIn, one in setupOfferOut: in both, the value after the colon comes last.
     */
    val setupOfferIn = Tr("%s shared their setup: %s", "%s ha compartido su configuración: %s")
    val setupOfferOut = Tr("You shared your setup: %s", "Has compartido tu configuración: %s")

    // "Share my setup".
    val shareSetup = Tr("Share my setup", "Compartir mi configuración")
    val importSetup = Tr("Import setup", "Importar configuración")
    val shareSetupTitle = Tr("Share your setup with %s?", "¿Compartir tu configuración con %s?")
    /**
     * The text lists what the upload includes (mods, resource packs, shader packs, config) and
     * what it never includes (worlds, options, accounts). Both translations must change if the
     * exported contents change.
     */
    val shareSetupBody = Tr(
        "The instance's mods, resource packs, shader packs and config are uploaded as a modpack share code that only friends you send it to learn. Worlds, options and accounts are never included.",
        "Los mods, paquetes de recursos, shaders y la configuración de la instancia se suben como un código de modpack que solo conocen los amigos a los que se lo envíes. Nunca se incluyen mundos, opciones ni cuentas.",
    )
    val shareSetupInstance = Tr("Instance", "Instancia")
    val sharingSetup = Tr("Sharing your setup…", "Compartiendo tu configuración…")
    val setupShared = Tr("Setup shared with %s", "Configuración compartida con %s")
    /**
     * These three error texts take no placeholders, like the fixed errors earlier in the object.
     */
    val errShareGone = Tr("That shared setup no longer exists.", "Esa configuración compartida ya no existe.")
    val errMessageGone = Tr("That message no longer exists.", "Ese mensaje ya no existe.")
    val errReportOwn = Tr("You cannot report your own message.", "No puedes denunciar tu propio mensaje.")
}
