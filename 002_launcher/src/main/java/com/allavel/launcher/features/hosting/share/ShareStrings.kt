/*
 * Holds the fixed user-facing text for sharing a self-run game server through a relay: finding or
 * typing a local server, naming its address, sharing it, showing its status and background-service
 * state, and explaining plan limits and refusals. Every value is a Tr built from two string
 * literals, English first and Spanish second, and nothing here keeps state or runs logic. Callers
 * supply any positional arguments. In each entry both languages use the same placeholders in the
 * same order, so one argument list fits either language.
 */
package com.allavel.launcher.features.hosting.share

import com.allavel.launcher.i18n.Tr

/**
 * Bilingual copy (English, Spanish) for sharing a server the player runs themselves.
 * Placeholders are positional `%s`/`%d`.
 */
object ShareStrings {

    val title = Tr("Share a server", "Compartir un servidor")
    val subtitle = Tr(
        "Let friends join a Minecraft server you run yourself, without port forwarding",
        "Deja que tus amigos entren a un servidor de Minecraft que ejecutas tú, sin abrir puertos",
    )
    /**
     * The two places named here, this computer or the home network, are the same limits stated in
     * addressHint and targetRefused, so a wording change should be carried into all three.
     */
    val entryTitle = Tr("Already running a server?", "¿Ya tienes un servidor en marcha?")
    val entryBody = Tr(
        "Share a Minecraft server you started yourself (Java or Bedrock, on this computer or your " +
            "home network) through Allavel Relay.",
        "Comparte un servidor de Minecraft que iniciaste tú (Java o Bedrock, en este ordenador o " +
            "en tu red doméstica) a través de Allavel Relay.",
    )
    val sharedServers = Tr("Shared servers", "Servidores compartidos")
    val shareFromHosting = Tr("Share a server I run", "Compartir un servidor mío")
    val seePlans = Tr("See plans", "Ver planes")

    // Step indicators.
    val step1 = Tr("1. Choose the server", "1. Elige el servidor")
    /**
     * Each step number is typed into the literal in both languages, so inserting or reordering a
     * step means renumbering every step string by hand.
     */
    val step2 = Tr("2. Choose the address", "2. Elige la dirección")
    val step3 = Tr("3. Share", "3. Compartir")

    // Discovery.
    val scanAgain = Tr("Scan again", "Buscar de nuevo")
    val scanning = Tr("Looking for Minecraft servers on this computer…", "Buscando servidores de Minecraft en este ordenador…")
    val noneFound = Tr(
        "No running Minecraft server found on this computer. Start your server, then scan again, or enter its address below.",
        "No se encontró ningún servidor de Minecraft en marcha en este ordenador. Inicia tu " +
            "servidor y vuelve a buscar, o escribe su dirección abajo.",
    )
    /**
     * Takes five arguments in a fixed order: three %s strings, then two %d integers read as
     * current and maximum players. For example, 3 and 20 end the line with "3/20 players". Spanish
     * keeps the same separators and order.
     */
    val serverLine = Tr("%s %s · %s · %d/%d players", "%s %s · %s · %d/%d jugadores")
    val enterAddress = Tr("Enter an address instead", "Escribir una dirección")
    val address = Tr("Address", "Dirección")
    val port = Tr("Port", "Puerto")
    val check = Tr("Check", "Comprobar")
    /**
     * The rule given here matches the address ranges spelled out in targetRefused, so the two
     * messages should be changed together.
     */
    val addressHint = Tr(
        "This computer or a device on your home network only. Public addresses are refused: " +
            "Allavel Relay shares servers you run yourself, it is not a proxy for other servers.",
        "Solo este ordenador o un dispositivo de tu red doméstica. Las direcciones públicas se " +
            "rechazan: Allavel Relay comparte servidores que ejecutas tú, no es un proxy para otros servidores.",
    )
    /**
     * Takes the server kind first and the address second, in both languages.
     */
    val found = Tr("Found a %s server: %s", "Se encontró un servidor %s: %s")
    val chooseFirst = Tr("Choose a server first.", "Elige primero un servidor.")

    // Confirm.
    val nameLabel = Tr("Address name (optional)", "Nombre de la dirección (opcional)")
    /**
     * The 3-32 length and the character set repeat in invalidName, which adds the rule on leading
     * and trailing dashes. An empty name is allowed here and gives a port-only address, so this
     * hint and invalidName must stay in agreement.
     */
    val nameHint = Tr(
        "3-32 lowercase letters, digits or dashes. Empty: an address with a port only.",
        "De 3 a 32 letras minúsculas, cifras o guiones. Vacío: una dirección solo con puerto.",
    )
    /**
     * Explains why one kind of join uses an address plus a port, which is the same pair that
     * bedrockJoin fills with its %s and %d.
     */
    val bedrockAddressNote = Tr(
        "Bedrock has no server names, so players add your server with an address and a port, for " +
            "example lon1.relay.tunnelhost.example port 20345. You'll see yours right after sharing; it " +
            "stays the same.",
        "Bedrock no usa nombres de servidor, así que los jugadores añaden tu servidor con una " +
            "dirección y un puerto, por ejemplo lon1.relay.tunnelhost.example puerto 20345. Verás el tuyo " +
            "nada más compartir y no cambia.",
    )
    /**
     * Overlaps with temporaryNote further down, since both say a signed-out address changes each
     * time the launcher starts, so edits to one likely belong in the other.
     */
    val temporaryAddressNote = Tr(
        "Signed out, you get a temporary address like brave-otter042.r.tunnelhost.example. It changes " +
            "every time the launcher starts.",
        "Sin iniciar sesión, recibes una dirección temporal como brave-otter042.r.tunnelhost.example. " +
            "Cambia cada vez que se inicia el launcher.",
    )
    val signInToKeepName = Tr("Sign in to keep a name", "Inicia sesión para mantener un nombre")
    val shareButton = Tr("Share %s", "Compartir %s")
    val sharing = Tr("Sharing…", "Compartiendo…")

    // Confirmation and ongoing states.
    val copy = Tr("Copy", "Copiar")
    val showQr = Tr("QR code", "Código QR")
    val qrTitle = Tr("Scan to copy the address", "Escanea para copiar la dirección")
    /**
     * The address is %s and the port is %d, so the port must be passed as an integer rather than
     * as text. For example, 20345 renders as "port 20345".
     */
    val bedrockJoin = Tr(
        "Bedrock players: Servers › Add Server, address %s, port %d.",
        "Jugadores de Bedrock: Servidores › Añadir servidor, dirección %s, puerto %d.",
    )
    val waitingForAddress = Tr("Waiting for the address…", "Esperando la dirección…")
    val players = Tr("players", "jugadores")
    val traffic = Tr("traffic, 24 h", "tráfico, 24 h")
    val connections = Tr("connections", "conexiones")
    val sharedFrom = Tr("shared from", "compartido desde")
    val stopSharing = Tr("Stop sharing", "Dejar de compartir")
    val startSharing = Tr("Start sharing", "Volver a compartir")
    val remove = Tr("Remove", "Quitar")
    /**
     * Has a single %s in the middle of the sentence in both languages, filled with the name of the
     * item being removed.
     */
    val removeConfirm = Tr(
        "Remove %s? Its address is released.", "¿Quitar %s? Su dirección se libera.",
    )

    // Status labels.
    val statusOnline = Tr("Online", "En línea")
    val statusConnecting = Tr("Connecting", "Conectando")
    val statusStopped = Tr("Stopped", "Detenido")
    val statusPaused = Tr("Paused", "En pausa")
    /**
     * This entry is the short status label, while serverNotAnswering below is the full sentence
     * that takes the server's address as its %s.
     */
    val statusServerOffline = Tr("Server not answering", "El servidor no responde")
    val statusProblem = Tr("Problem", "Problema")
    val temporary = Tr("Temporary", "Temporal")
    val serverNotAnswering = Tr(
        "Your server is not answering at %s. Start it, or check the address.",
        "Tu servidor no responde en %s. Inícialo o revisa la dirección.",
    )
    val reconnecting = Tr("Reconnecting to Allavel Relay…", "Reconectando con Allavel Relay…")
    val temporaryNote = Tr(
        "Temporary address: it changes when the launcher restarts. Sign in to keep a name.",
        "Dirección temporal: cambia cuando se reinicia el launcher. Inicia sesión para mantener un nombre.",
    )
    /**
     * The %s sits inside parentheses in both languages, so the argument should be a bare reason
     * with no brackets or closing period of its own.
     */
    val pausedByRelay = Tr(
        "Paused by Allavel Relay (%s). Upgrade or remove another tunnel.",
        "En pausa por Allavel Relay (%s). Mejora tu plan o quita otro túnel.",
    )
    val keptOnlineByService = Tr(
        "Kept online by the background service.", "El servicio en segundo plano lo mantiene en línea.",
    )
    val serviceConnecting = Tr(
        "The background service is connecting.", "El servicio en segundo plano se está conectando.",
    )

    // Background service panel.
    val backgroundTitle = Tr("Keep online in the background", "Mantener en línea en segundo plano")
    val backgroundBody = Tr(
        "Sharing stops when you close the launcher. Turn this on to install a small background " +
            "service that keeps your shared servers online after closing the launcher and after " +
            "restarts. Your computer asks for administrator permission once.",
        "Se deja de compartir al cerrar el launcher. Actívalo para instalar un pequeño servicio " +
            "en segundo plano que mantiene en línea tus servidores compartidos al cerrar el " +
            "launcher y tras reiniciar. Tu ordenador pedirá permiso de administrador una vez.",
    )
    val backgroundWaiting = Tr(
        "Waiting for administrator permission…", "Esperando el permiso de administrador…",
    )
    /**
     * The %s follows a colon and is followed by a full stop and a second sentence, so the argument
     * should be a short state word or phrase.
     */
    val backgroundOn = Tr(
        "Background service: %s. Your shared servers stay online after you close the launcher.",
        "Servicio en segundo plano: %s. Tus servidores compartidos siguen en línea al cerrar el launcher.",
    )
    /**
     * Has no placeholder and warns that turning the option on replaces an existing install.
     */
    val backgroundOther = Tr(
        "A background service from another Allavel app or account is installed. Turning this on " +
            "replaces it.",
        "Hay instalado un servicio en segundo plano de otra app o cuenta de Allavel. Al activarlo " +
            "se reemplaza.",
    )
    /**
     * Has no placeholder. It is separate from backgroundFailed, which carries failure text, and
     * from promptCancelled, which covers a dismissed permission prompt.
     */
    val backgroundNeedsAccount = Tr(
        "Background mode needs an Allavel account: the service keeps your server online under " +
            "your account after the launcher closes. Sign in first.",
        "El modo en segundo plano necesita una cuenta de Allavel: el servicio mantiene tu servidor " +
            "en línea con tu cuenta al cerrar el launcher. Inicia sesión primero.",
    )

    // Outcome messages.
    val backgroundFailed = Tr(
        "The background service could not be changed: %s",
        "No se pudo cambiar el servicio en segundo plano: %s",
    )
    /**
     * Unlike backgroundFailed just above, this message takes no argument, so it can be shown as is
     * when the prompt is dismissed.
     */
    val promptCancelled = Tr(
        "Background mode was not changed: the administrator prompt was cancelled.",
        "No se cambió el modo en segundo plano: se canceló la solicitud de administrador.",
    )

    // Plan summary.
    val planUsage = Tr("%s plan · %d of %d tunnels used", "Plan %s · %d de %d túneles usados")
    val upgrade = Tr("Upgrade for more", "Mejorar el plan")
    /**
     * The limits written here (one server while signed out, up to 6 with a free account, a second
     * server kind only with an account) appear only as text. They also appear in anonOneAtATime
     * and bedrockNeedsAccount, so all three must agree.
     */
    val signedOutPlan = Tr(
        "Signed out: one Java server with a temporary address. A free account keeps a name, " +
            "shares Bedrock and up to 6 servers.",
        "Sin iniciar sesión: un servidor Java con una dirección temporal. Una cuenta gratuita " +
            "mantiene un nombre, comparte Bedrock y hasta 6 servidores.",
    )

    // Address and port refusals.
    val targetRefused = Tr(
        "That address is not on this computer or your local network. Allavel Relay only shares " +
            "servers you run yourself (127.x, 10.x, 172.16-31.x, 192.168.x or a local name), so " +
            "it can't be used to proxy someone else's server.",
        "Esa dirección no está en este ordenador ni en tu red local. Allavel Relay solo comparte " +
            "servidores que ejecutas tú (127.x, 10.x, 172.16-31.x, 192.168.x o un nombre local), " +
            "así que no se puede usar como proxy de servidores ajenos.",
    )
    val invalidAddress = Tr(
        "That is not a valid address.", "Esa dirección no es válida.",
    )
    /**
     * The range 1 to 65535 is written into both literals as plain text, so a different range means
     * editing both languages.
     */
    val badPort = Tr(
        "The port must be between 1 and 65535.", "El puerto debe estar entre 1 y 65535.",
    )
    /**
     * The single %s is the address that was tried, placed mid-sentence, so it should be the
     * address as the user entered it.
     */
    val noServerAt = Tr(
        "No Minecraft server answered at %s. Check that it is running and that the address and " +
            "port are right.",
        "Ningún servidor de Minecraft respondió en %s. Comprueba que está en marcha y que la " +
            "dirección y el puerto son correctos.",
    )

    // Sharing refusals.
    val invalidName = Tr(
        "Use 3-32 lowercase letters, digits or dashes, not starting or ending with a dash.",
        "Usa de 3 a 32 letras minúsculas, cifras o guiones, sin empezar ni terminar en guion.",
    )
    val bedrockNeedsAccount = Tr(
        "Sharing a Bedrock server needs a free Allavel account. Sign in to share it.",
        "Compartir un servidor Bedrock requiere una cuenta gratuita de Allavel. Inicia sesión para compartirlo.",
    )
    /**
     * Has no placeholder. It is the refusal that matches the one-server limit stated in
     * signedOutPlan.
     */
    val anonOneAtATime = Tr(
        "Signed out, you can share one Java server at a time. Stop the other one, or sign in to share more.",
        "Sin iniciar sesión, puedes compartir un servidor Java a la vez. Detén el otro o inicia sesión para compartir más.",
    )
    /**
     * Here %s starts the text and is followed by a space and a new sentence. The argument should
     * therefore be a complete sentence with its own closing punctuation.
     */
    val planLimit = Tr(
        "%s Remove one at relay.tunnelsite.example/dashboard or upgrade for more.",
        "%s Quita uno en relay.tunnelsite.example/dashboard o mejora tu plan.",
    )
    /**
     * Here "%s." adds a period after the argument, so the argument should not end in one. Swapping
     * the argument styles of planLimit and planRequired would double or drop the period.
     */
    val planRequired = Tr(
        "%s. See the plans at relay.tunnelsite.example/pricing.",
        "%s. Consulta los planes en relay.tunnelsite.example/pricing.",
    )
    /**
     * Has no placeholder and serves as the general message for a reply that fits no other case.
     */
    val unexpectedAnswer = Tr(
        "Allavel Relay sent an unexpected answer. Try again.",
        "Allavel Relay envió una respuesta inesperada. Inténtalo de nuevo.",
    )
}
