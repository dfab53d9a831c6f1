/*
 * Holds the English and Spanish wording for the social screens: instance invitations, Modrinth
 * modpack checks, playing from the friends screen, parties, scheduled play sessions and the
 * profile showcase. Every entry is a read-only property that passes an English text and then a
 * Spanish text to Tr, so each pair of translations sits on one line or block. Many texts have
 * placeholders that callers fill in, and both languages of an entry take the same arguments in the
 * same order. The object holds no mutable state, so its entries can be read in any order.
 */
package com.allavel.launcher.features.friends

import com.allavel.launcher.i18n.Tr

/**
 * Textos de las pantallas sociales (invitación, grupo, sesiones,
 * escaparate).
 */
object SocialStrings {
  // --- Invitación de instancia ----------------------------------------------

  val joinTitle = Tr("Join %s", "Unirte a %s")
  val otherInstance = Tr("Other instance…", "Otra instancia…")
  val useOlder = Tr("Use %s", "Usar %s")
  val pickByGame = Tr("Choose an instance", "Elegir una instancia")
  val installAndJoin = Tr("Install and join", "Instalar y unirse")
  val setUpAndJoin = Tr("Set up and join", "Preparar y unirse")
  val gameNeeded = Tr("Their game: %s", "Su juego: %s")
  /**
   * This text and the next two each fill one string into the same place and differ only in the
   * reason given for the match, so a caller has to pick the one that matches how the instance was
   * found.
   */
  val matchShared = Tr("Uses %s, linked to the same shared instance.", "Usa %s, vinculada a la misma instancia compartida.")
  val matchModpack = Tr("Uses %s, installed from the same modpack.", "Usa %s, instalada desde el mismo modpack.")
  val matchName = Tr("Uses %s: the same name, Minecraft version and loader.", "Usa %s: el mismo nombre, versión de Minecraft y loader.")
  /**
   * The install note and the shared-instance note both put their single value in a different spot
   * in each language, which works because neither has a second argument that could get swapped.
   */
  val installNote = Tr(
    "Installs %s into a new instance first (the version your friend plays), then joins.",
    "Primero instala %s en una instancia nueva (la versión con la que juega tu amigo) y luego se une.",
  )
  /**
   * The English text builds a possessive from the value ("%s's"), while the Spanish text uses "de
   * %s", so the caller should pass a bare name with no possessive of its own.
   */
  val sharedNote = Tr(
    "Joins %s's shared instance first: the launcher installs exactly their mods and settings, then joins.",
    "Primero se une a la instancia compartida de %s: el launcher instala exactamente sus mods y ajustes y luego se une.",
  )
  /**
   * Meant as a second sentence after one of the notes above, since it starts with "Then" and fills
   * in one more value.
   */
  val thenConnects = Tr("Then connects to %s.", "Luego se conecta a %s.")

  // --- Modpack de Modrinth ---------------------------------------------------

  val packInstalled = Tr("%s is installed", "%s está instalado")
  val checkingPack = Tr("Checking the modpack on Modrinth…", "Comprobando el modpack en Modrinth…")
  val packBy = Tr("by %s", "de %s")
  /**
   * Unlike most entries here, this text has no placeholder, so it does not name either modpack.
   */
  val packMismatch = Tr(
    "This modpack version does not belong to the modpack your friend named, so it is not installed.",
    "Esta versión del modpack no pertenece al modpack que indicó tu amigo, así que no se instala.",
  )

  // --- Jugar desde la pantalla de amigos -------------------------------------

  val playTitle = Tr("Play: %s", "Jugar: %s")
  val playNow = Tr("Play", "Jugar")
  /**
   * In Kotlin, the backslash before each dollar sign stops the string from being read as a
   * template, so the text keeps the literal %1$s and %2$s markers. These markers fix which
   * argument goes where: the first always follows "Minecraft" in both languages.
   */
  val createFor = Tr("New instance: Minecraft %1\$s, %2\$s", "Instancia nueva: Minecraft %1\$s, %2\$s")

  // --- Grupo -----------------------------------------------------------------

  val partyTitle = Tr("Party", "Grupo")
  val partyHint = Tr(
    "Play together: when the leader presses Play, everyone's matching instance starts and joins the same server or world.",
    "Jugad juntos: cuando el líder pulsa Jugar, la instancia de cada uno se inicia y entra en el mismo servidor o mundo.",
  )
  val startParty = Tr("Start a party", "Crear un grupo")
  val partyInvites = Tr("Party invites", "Invitaciones a grupos")
  /**
   * Takes a string and then a number, in that order in both languages. For example, a name and 3
   * give "Ana's party · 3 players" in English. The %d marker is for whole numbers only, so the
   * count should be passed as a number, not as text.
   */
  val partyOf = Tr("%s's party · %d players", "Grupo de %s · %d jugadores")
  val joinParty = Tr("Join party", "Unirse al grupo")
  val leader = Tr("Leader", "Líder")
  val invitedWaiting = Tr("Invited · waiting for an answer", "Invitado · esperando respuesta")
  val inviteToParty = Tr("Invite", "Invitar")
  val noOneToInvite = Tr("No friends to invite", "No hay amigos para invitar")
  val leaveParty = Tr("Leave party", "Salir del grupo")
  val disbandParty = Tr("End party", "Disolver el grupo")
  val removeFromParty = Tr("Remove %s from the party", "Quitar a %s del grupo")
  val launchOnPlay = Tr("Launch the party when I press Play", "Iniciar el grupo cuando pulse Jugar")
  val launchOnPlayHint = Tr(
    "Your friends' launchers start their matching instance and join your server or opened world.",
    "Los launchers de tus amigos inician su instancia y entran en tu servidor o mundo abierto.",
  )
  val followLaunches = Tr("Start my game when the leader launches", "Iniciar mi juego cuando el líder inicie")
  val followLaunchesHint = Tr(
    "Only with an instance that matches; anything to install is asked first.",
    "Solo con una instancia que coincida; antes de instalar algo se te pregunta.",
  )
  val lastLaunch = Tr("Last launch: %s", "Último inicio: %s")
  val partyInviteReceived = Tr("%s invited you to their party", "%s te ha invitado a su grupo")
  val partyWaitingForWorld = Tr("%s is opening their world to the party…", "%s está abriendo su mundo al grupo…")
  val partyLaunched = Tr("%s started the party's game", "%s ha iniciado el juego del grupo")
  val partyJoining = Tr("Joining %s's party game", "Uniéndote al juego del grupo de %s")
  val partyNeedsSetup = Tr(
    "%s started the party's game: choose how to join",
    "%s ha iniciado el juego del grupo: elige cómo unirte",
  )
  val partyLaunchSent = Tr("Your party is joining you", "Tu grupo se está uniendo a ti")
  /**
   * The menu path inside the text is written out in each language and is not filled in from a
   * placeholder.
   */
  val partyLaunchedWorld = Tr(
    "Your party joins once your world is open to friends (pause menu › Open to friends)",
    "Tu grupo se unirá cuando tu mundo esté abierto a amigos (menú de pausa › Abrir a amigos)",
  )
  val errPartyGone = Tr("This party no longer exists", "Este grupo ya no existe")
  val errNotLeader = Tr("Only the party leader can do this", "Solo el líder del grupo puede hacer esto")
  val errAlreadyMember = Tr("This friend is already in the party", "Este amigo ya está en el grupo")
  /**
   * The limit of 8 players is typed into both texts rather than passed as an argument, so a
   * different limit means editing both strings by hand.
   */
  val errPartyFull = Tr("The party is full (8 players)", "El grupo está lleno (8 jugadores)")
  val errTooManyPartyInvites = Tr(
    "Too many pending party invites; wait for answers first",
    "Demasiadas invitaciones pendientes; espera respuestas primero",
  )
  val errPartyInviteGone = Tr("This party invite has expired", "Esta invitación al grupo ha caducado")
  val errInOtherParty = Tr("Leave your current party first", "Sal primero de tu grupo actual")

  // --- Sesiones --------------------------------------------------------------

  val sessionsTitle = Tr("Play sessions", "Sesiones de juego")
  val sessionsHint = Tr(
    "Plan a time to play, see who comes and get a reminder.",
    "Planea una hora para jugar, mira quién viene y recibe un aviso.",
  )
  val schedule = Tr("Schedule", "Programar")
  val noSessions = Tr("No upcoming sessions", "No hay sesiones próximas")
  val hostedBy = Tr("Hosted by %s", "Organiza %s")
  val youHost = Tr("You host", "Organizas tú")
  /**
   * Three numbered whole-number markers take the going, maybe and no-answer counts in that order.
   * For example, 2, 1 and 4 give "2 going · 1 maybe · 4 no answer".
   */
  val rsvpCounts = Tr("%1\$d going · %2\$d maybe · %3\$d no answer", "%1\$d van · %2\$d quizá · %3\$d sin respuesta")
  val rsvpYes = Tr("Going", "Voy")
  val rsvpMaybe = Tr("Maybe", "Quizá")
  val rsvpNo = Tr("Can't", "No puedo")
  val cancelSession = Tr("Cancel session", "Cancelar sesión")
  val sessionCancelled = Tr("Session cancelled", "Sesión cancelada")
  val sessionLive = Tr("Now", "Ahora")
  val scheduleTitle = Tr("Schedule a play session", "Programar una sesión de juego")
  val sessionName = Tr("Title", "Título")
  /**
   * The date and time labels show the expected input format inside the text, and the Spanish one
   * uses AAAA-MM-DD for the same shape.
   */
  val sessionDate = Tr("Date (YYYY-MM-DD)", "Fecha (AAAA-MM-DD)")
  val sessionTime = Tr("Time (HH:MM)", "Hora (HH:MM)")
  /**
   * This text and the error for session time both state the 60-day window as fixed words, so the
   * two texts have to be kept in step with each other.
   */
  val sessionWhenInvalid = Tr("Pick a date and time within the next 60 days", "Elige una fecha y hora dentro de los próximos 60 días")
  val sessionInstance = Tr("Instance (optional)", "Instancia (opcional)")
  val noInstance = Tr("No game, just a time", "Sin juego, solo una hora")
  val sessionServer = Tr("Server (optional)", "Servidor (opcional)")
  val sessionFriends = Tr("Friends to invite", "Amigos a invitar")
  val reminderLead = Tr("Reminder", "Aviso")
  val reminderOff = Tr("No reminder", "Sin aviso")
  /**
   * Takes the minutes as a whole number. For example, 15 gives "15 min before".
   */
  val reminderMinutes = Tr("%d min before", "%d min antes")
  val updateBefore = Tr("Update a shared instance before a session", "Actualizar una instancia compartida antes de una sesión")
  val updateBeforeHint = Tr(
    "At the reminder, a newer version of the session's shared instance is synced (your own extra files stay).",
    "Con el aviso se sincroniza una versión más nueva de la instancia compartida de la sesión (tus archivos adicionales se conservan).",
  )
  /**
   * The title comes first and the minutes second in both languages. For example, a title and 10
   * give "<title> starts in 10 min".
   */
  val sessionReminder = Tr("%1\$s starts in %2\$d min", "%1\$s empieza en %2\$d min")
  val getReady = Tr("Get ready", "Prepararse")
  val sessionStarting = Tr("%s is starting", "%s está empezando")
  /**
   * Numbered markers let the Spanish text move the first argument to the front of the sentence
   * while the caller still passes the arguments in the same order.
   */
  val sessionUpdated = Tr("Updated %1\$s for %2\$s", "%1\$s actualizada para %2\$s")
  val sessionUpdateFailed = Tr("Could not update %s", "No se pudo actualizar %s")
  val sessionCreated = Tr("Scheduled %s", "%s programada")
  val errSessionTime = Tr("A session must start within the next 60 days", "Una sesión debe empezar dentro de los próximos 60 días")
  /**
   * The limit of 10 upcoming sessions is fixed in the words of both texts and is not passed in as
   * an argument.
   */
  val errTooManySessions = Tr("You can have at most 10 upcoming sessions", "Puedes tener como máximo 10 sesiones próximas")
  val errSessionGone = Tr("This session no longer exists", "Esta sesión ya no existe")

  // --- Escaparate ------------------------------------------------------------

  val showcaseTitle = Tr("Profile showcase", "Escaparate del perfil")
  val showcaseHint = Tr(
    "Choose what friends see on your profile. Each item is shared only while its switch is on.",
    "Elige qué ven tus amigos en tu perfil. Cada elemento solo se comparte mientras su interruptor está activado.",
  )
  val showBio = Tr("Show my bio", "Mostrar mi biografía")
  val showInstances = Tr("Favourite instances", "Instancias favoritas")
  /**
   * The quoted setting name sits inside an escaped Kotlin string, and it is typed in for each
   * language. If that setting's label is renamed, this hint must be changed by hand, and the same
   * is true of the server and playtime hints below.
   */
  val showInstancesHint = Tr(
    "The names, versions and loaders of the instances you pick (needs \"Show what I'm playing\").",
    "Los nombres, versiones y loaders de las instancias que elijas (necesita \"Mostrar a qué juego\").",
  )
  val pickInstances = Tr("Choose favourites", "Elegir favoritas")
  /**
   * The limit of 5 favourites appears only as words in both texts.
   */
  val pickInstancesTitle = Tr("Favourite instances (up to 5)", "Instancias favoritas (hasta 5)")
  val showServersPlayed = Tr("Servers I played", "Servidores en los que he jugado")
  val showServersPlayedHint = Tr(
    "Your most played servers from Stats (needs \"Let friends see the server I'm on\").",
    "Tus servidores más jugados según Estadísticas (necesita \"Permitir que mis amigos vean en qué servidor estoy\").",
  )
  val showPlaytime = Tr("Total playtime", "Tiempo total de juego")
  val showPlaytimeHint = Tr(
    "Hours played across all instances (needs \"Show my activity\").",
    "Horas jugadas en todas las instancias (necesita \"Mostrar mi actividad\").",
  )
  val updateShowcase = Tr("Update now", "Actualizar ahora")
  val showcaseSaved = Tr("Showcase updated", "Escaparate actualizado")
  val showcaseSection = Tr("Showcase", "Escaparate")
  val favouriteInstances = Tr("Favourite instances", "Instancias favoritas")
  val serversPlayed = Tr("Servers played", "Servidores jugados")
  /**
   * Takes a whole number of hours, so any fraction has to be dropped before the value is passed
   * in.
   */
  val hoursPlayed = Tr("%d hours played", "%d horas jugadas")
  val nothingShown = Tr("Nothing shared yet", "Nada compartido todavía")
}
