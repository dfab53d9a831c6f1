/*
 * Holds the user-visible text of the AI Hub, each entry a Tr built from an English string followed
 * by its Spanish counterpart. Everything is a read-only val on a singleton object, so screens read
 * entries directly without any setup. Only quota and about contain format placeholders, which
 * callers must fill before showing the text; every other entry is shown as it is.
 */
package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.Tr

/**
 * Textos en inglés y español del AI Hub.
 */
internal object AiStrings {
    val instance = Tr("Instance", "Instancia")
    val noInstance = Tr("No instance selected", "Ninguna instancia seleccionada")
    val yolo = Tr("YOLO mode", "Modo YOLO")
    /**
     * yoloHint describes the switch before it is turned on, while yoloOn below states that the
     * mode is already active; both name the same actions in both languages.
     */
    val yoloHint = Tr(
        "When on, Enzica installs, changes and removes mods and launches the game without asking first.",
        "Si está activado, Enzica instala, cambia y quita mods e inicia el juego sin preguntar antes.",
    )
    val yoloOn = Tr(
        "YOLO mode is on: Enzica installs, changes, removes mods and launches the game without asking.",
        "El modo YOLO está activado: Enzica instala, cambia y quita mods e inicia el juego sin preguntar.",
    )
    val yoloTitle = Tr("Turn on YOLO mode?", "¿Activar el modo YOLO?")
    /**
     * Each language is joined from several literals with +, so the trailing space at the end of
     * each piece is what separates the words; dropping one runs two words together.
     */
    val yoloWarning = Tr(
        "Enzica will run every action without asking you first: installing, updating, disabling and " +
            "removing mods, and launching Minecraft with your Microsoft account. AI models make mistakes, " +
            "and a wrong change can break an instance or a world. Removed mods go to the launcher trash, " +
            "but other changes are not undone automatically. Keep backups of worlds you care about.",
        "Enzica ejecutará todas las acciones sin preguntarte: instalar, actualizar, desactivar y quitar " +
            "mods, e iniciar Minecraft con tu cuenta de Microsoft. Los modelos de IA se equivocan y un " +
            "cambio incorrecto puede romper una instancia o un mundo. Los mods eliminados van a la " +
            "papelera del launcher, pero los demás cambios no se deshacen solos. Guarda copias de los " +
            "mundos que te importen.",
    )
    val yoloConfirm = Tr("I understand, turn it on", "Lo entiendo, activarlo")

    /**
     * Takes two integers by position, the first placed before "of" and the second after it, so
     * formatting with 3 and 20 gives "3 of 20 requests today". The dollar signs are escaped
     * because an unescaped $ would start a Kotlin string template.
     */
    val quota = Tr("%1\$d of %2\$d requests today", "%1\$d de %2\$d solicitudes hoy")
    val newChat = Tr("New chat", "Nuevo chat")
    val placeholder = Tr(
        "Ask Enzica about crashes, lag, mods or modpacks",
        "Pregunta a Enzica por fallos, lag, mods o modpacks",
    )
    val send = Tr("Send", "Enviar")
    val stop = Tr("Stop", "Detener")
    /**
     * Ends with a single ellipsis character, as do thinking and the preparing and running
     * statuses.
     */
    val stopping = Tr("Stopping…", "Deteniendo…")
    val thinking = Tr("Thinking…", "Pensando…")

    val signInTitle = Tr("Sign in to use Enzica", "Inicia sesión para usar Enzica")
    val signInBody = Tr(
        "Enzica uses your Allavel account and its daily quota. Your files stay on this computer; " +
            "only the messages and tool results of this chat are sent.",
        "Enzica usa tu cuenta de Allavel y su cuota diaria. Tus archivos se quedan en este equipo; " +
            "solo se envían los mensajes y resultados de herramientas de este chat.",
    )

    val welcomeTitle = Tr("Hi, I'm Enzica. How can I help with Minecraft?", "Hola, soy Enzica. ¿Cómo puedo ayudarte con Minecraft?")
    val welcomeBody = Tr(
        "I help with Minecraft and Allavel Launcher only: crashes, lag, mods, modpacks, worlds and " +
            "servers. I can read logs and crash reports, check your mods, find mods on Modrinth and run " +
            "test launches. I ask before changing anything.",
        "Solo ayudo con Minecraft y Allavel Launcher: fallos, lag, mods, modpacks, mundos y servidores. " +
            "Puedo leer registros e informes de error, revisar tus mods, buscar mods en Modrinth y hacer " +
            "inicios de prueba. Pregunto antes de cambiar nada.",
    )

    /**
     * Four sample prompts in a fixed order; each Tr keeps the English and Spanish wording of the
     * same question together.
     */
    val suggestions = listOf(
        Tr("Why does my game crash on startup?", "¿Por qué mi juego falla al iniciar?"),
        Tr("Check my mods for updates", "Revisa si mis mods tienen actualizaciones"),
        Tr("Install Sodium and test that the game still starts", "Instala Sodium y comprueba que el juego sigue iniciando"),
        Tr("Which of my worlds did I play last?", "¿A qué mundo jugué por última vez?"),
    )

    val approve = Tr("Approve", "Aprobar")
    val deny = Tr("Deny", "Denegar")
    /**
     * Its wording matches the meaning given for Approval.ALLOW_SESSION, next to the labels for
     * approving and denying.
     */
    val allowSession = Tr("Always allow this session", "Permitir siempre en esta sesión")

    val statusPreparing = Tr("Preparing…", "Preparando…")
    val statusWaiting = Tr("Waiting for your approval", "Esperando tu aprobación")
    val statusRunning = Tr("Running…", "Ejecutando…")
    val statusDone = Tr("Done", "Hecho")
    val statusFailed = Tr("Failed", "Falló")
    val statusDenied = Tr("Denied", "Denegado")
    /**
     * statusCancelled reads "Stopped", the same word as the stop button, not a word for cancelled.
     */
    val statusCancelled = Tr("Stopped", "Detenido")
    val autoApproved = Tr("approved automatically", "aprobado automáticamente")
    val restore = Tr("Restore", "Restaurar")
    val restored = Tr("Restored", "Restaurado")

    val you = Tr("You", "Tú")
    /**
     * Takes one %s argument, so formatting with "Sodium" gives "About Sodium" in English and
     * "Sobre Sodium" in Spanish.
     */
    val about = Tr("About %s", "Sobre %s")
}
