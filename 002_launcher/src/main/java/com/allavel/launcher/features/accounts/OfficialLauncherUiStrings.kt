/*
 * Holds paired English and Spanish message templates for the flow where a game instance is handed
 * to the official Minecraft Launcher instead of being started directly. It covers the preparing
 * notice, the dialog shown after opening with server, world and already-running follow-ups, the
 * not-installed dialog, the sign-in method chooser, the detection settings and the account labels.
 * Each value is an independent Tr, so the entries share no state and can be read in any order.
 * Every template that contains %s has exactly one placeholder in both languages, so either
 * language formats with the same single argument.
 */
package com.allavel.launcher.features.accounts

import com.allavel.launcher.i18n.Tr

/**
 * UI copy for the "play with the official Minecraft Launcher" path.
 *
 * The English source and Spanish translation live together here, resolved
 * through [Tr].
 */
object OfficialLauncherUiStrings {
    val preparing = Tr("Preparing %s for the Minecraft Launcher…", "Preparando %s para el Minecraft Launcher…")

    val openedTitle = Tr("Minecraft Launcher opened", "Minecraft Launcher abierto")
    /**
     * The English text wraps %s in curly quotes and the Spanish text wraps it in guillemets, so
     * the value appears quoted in either language without the caller adding quotes.
     */
    val openedBody = Tr(
        "Select “%s” (already selected) and press Play.",
        "Selecciona «%s» (ya está seleccionado) y pulsa Jugar.",
    )
    /**
     * The copy tells the player that the server is already in this instance's server list and that
     * they must pick it from Multiplayer. It therefore only reads correctly once that list entry
     * exists.
     */
    val openedServer = Tr(
        "Then open Multiplayer and choose %s. It's already in this instance's server list (the Minecraft Launcher can't join a server directly).",
        "Después abre Multijugador y elige %s. Ya está en la lista de servidores de esta instancia (el Minecraft Launcher no puede unirse a un servidor directamente).",
    )
    val openedWorld = Tr(
        "Then open Singleplayer and choose the world “%s”.",
        "Después abre Un jugador y elige el mundo «%s».",
    )
    /**
     * This is a separate follow-up for when the launcher was already running. It tells the player
     * to restart the launcher completely if the prepared profile does not appear.
     */
    val openedWasRunning = Tr(
        "The Minecraft Launcher was already open. If the profile isn't listed, close the launcher completely and open it again.",
        "El Minecraft Launcher ya estaba abierto. Si el perfil no aparece, cierra el launcher por completo y vuelve a abrirlo.",
    )
    val noLog = Tr(
        "The game runs in the Minecraft Launcher, so Allavel can't show its log or detect crashes.",
        "El juego se ejecuta en el Minecraft Launcher, así que Allavel no puede mostrar su registro ni detectar fallos.",
    )
    val gotIt = Tr("Got it", "Entendido")
    val openAgain = Tr("Open again", "Abrir de nuevo")

    val notInstalledTitle = Tr("Minecraft Launcher not found", "No se encontró el Minecraft Launcher")
    val notInstalledBody = Tr(
        "Playing through the Minecraft Launcher needs the official launcher from Mojang. Install it, then press Play again. You sign in to your Microsoft account there.",
        "Para jugar con el Minecraft Launcher necesitas el launcher oficial de Mojang. Instálalo y vuelve a pulsar Jugar. Allí inicias sesión con tu cuenta de Microsoft.",
    )
    /**
     * Here %s takes the location from Settings that could not be found on disk.
     */
    val overrideMissing = Tr(
        "The launcher location set in Settings doesn't exist: %s",
        "La ubicación del launcher configurada en Ajustes no existe: %s",
    )
    val download = Tr("Download Minecraft Launcher", "Descargar Minecraft Launcher")
    val settings = Tr("Settings", "Ajustes")

    val method = Tr("Sign-in method", "Método de inicio de sesión")
    val methodDirect = Tr("Direct Microsoft sign-in", "Inicio de sesión directo con Microsoft")
    val methodDirectHint = Tr(
        "Sign in here. Allavel starts the game itself, shows its log and joins servers directly.",
        "Inicia sesión aquí. Allavel inicia el juego, muestra su registro y se une a servidores directamente.",
    )
    val methodLauncher = Tr("Minecraft Launcher", "Minecraft Launcher")
    val methodLauncherHint = Tr(
        "Allavel prepares a profile and opens the official Minecraft Launcher, which signs you in and starts the game. Allavel never sees your account.",
        "Allavel prepara un perfil y abre el Minecraft Launcher oficial, que inicia tu sesión y el juego. Allavel nunca ve tu cuenta.",
    )

    val found = Tr("Minecraft Launcher found: %s", "Minecraft Launcher encontrado: %s")
    val notFound = Tr("Minecraft Launcher not installed", "Minecraft Launcher no instalado")
    val profilesFile = Tr("Profiles: %s", "Perfiles: %s")

    val launcherPath = Tr("Launcher location", "Ubicación del launcher")
    /**
     * An empty launcher location means the launcher is detected automatically rather than read
     * from the field.
     */
    val launcherPathHint = Tr("Empty = detect automatically", "Vacío = detectar automáticamente")
    val minecraftDir = Tr("Minecraft folder", "Carpeta de Minecraft")
    /**
     * Here %s takes the folder that is used when the field is left empty.
     */
    val minecraftDirHint = Tr("Empty = %s", "Vacío = %s")

    /**
     * Only the Store and custom labels are translated. The executable, app bundle, package and
     * Flatpak labels are literal names, so they are identical in both languages.
     */
    val kindStore = Tr("Microsoft Store app", "aplicación de Microsoft Store")
    val kindExe = Tr("MinecraftLauncher.exe", "MinecraftLauncher.exe")
    val kindMac = Tr("Minecraft.app", "Minecraft.app")
    val kindLinux = Tr("minecraft-launcher", "minecraft-launcher")
    val kindFlatpak = Tr("Flatpak", "Flatpak")
    val kindCustom = Tr("custom location", "ubicación personalizada")

    /**
     * The title and subtitle label the account entry that stands in for a Microsoft sign-in
     * handled by the official launcher.
     */
    val accountTitle = Tr("Minecraft Launcher", "Minecraft Launcher")
    val accountSubtitle = Tr("Signed in via Minecraft Launcher", "Sesión iniciada con Minecraft Launcher")
    val accountExplain = Tr(
        "Your Microsoft account is managed by the official Minecraft Launcher. Allavel never sees your sign-in.",
        "Tu cuenta de Microsoft la gestiona el Minecraft Launcher oficial. Allavel nunca ve tu inicio de sesión.",
    )
    val useLauncherInstead = Tr("Play via Minecraft Launcher instead", "Jugar con el Minecraft Launcher")

    val handedOff = Tr("Handed to the Minecraft Launcher %s", "Enviado al Minecraft Launcher %s")
    val notInstalledStatus = Tr("The Minecraft Launcher is not installed.", "El Minecraft Launcher no está instalado.")
}
