/*
 * Holds the user-facing texts of the launcher's client section as Tr values. Each value pairs an
 * English text with its Spanish counterpart, always in that argument order. All members are
 * read-only vals on one object, so they are built once and shared by every screen that reads them.
 * Texts with %d, %s or positional %1$s/%2$s placeholders need format arguments from the caller,
 * and the rest are shown as written. Many facts are repeated across entries: default keys,
 * launcher-only features, the config path and module names. A change to one of them must be copied
 * to every entry that restates it.
 */
package com.allavel.launcher.features.client

import com.allavel.launcher.i18n.Tr

/**
 * Any entry that is used as a format string must keep the same placeholders in both languages. If
 * the English text had a %d and the Spanish one did not, the same arguments would render
 * differently depending on the language.
 */
object ClientSectionStrings {
    val title = Tr("Client", "Cliente")
    /**
     * Both languages use the same text here because the client's name is a brand name. The same
     * holds for several labels further down, such as HUD, FPS and the single-letter key names.
     */
    val heading = Tr("Allavel Client", "Allavel Client")
    val subtitle = Tr(
        "Built-in performance and HUD mods, no setup",
        "Mods de rendimiento y HUD integrados, sin configuración",
    )
    /**
     * The single %d takes one integer, the module count. Formatting it with 30 gives "with 30
     * built-in modules" in English and "con 30 módulos integrados" in Spanish. A non-integer
     * argument fails under Java's formatter, and extra arguments are ignored.
     */
    val intro = Tr(
        "A client mod for Fabric, Quilt, NeoForge and Forge with %d built-in modules, a drag-and-drop HUD editor, in-game music and the Allavel menu. The launcher injects it at start-up, so your instance's mods folder is never changed, and you can play with or without it at any time.",
        "Un mod de cliente para Fabric, Quilt, NeoForge y Forge con %d módulos integrados, un editor de HUD con arrastrar y soltar, música dentro del juego y el menú de Allavel. El launcher lo inyecta al iniciar, así que la carpeta de mods de tu instancia nunca cambia, y puedes jugar con o sin él cuando quieras.",
    )
    /**
     * The split stated here matches actOverlay, openWorldDesc, overlayDesc and worldBackupDesc,
     * which mark launcher-only features with "Needs the Allavel Launcher". Moving a feature
     * between the mod and the launcher means updating all of these texts.
     */
    val noNetwork = Tr(
        "Client-side · works on any server · the mod goes online only for Allavel Radio; friends features and usage statistics run through the launcher",
        "Solo en el cliente · funciona en cualquier servidor · el mod solo se conecta a internet para Allavel Radio; las funciones de amigos y las estadísticas de uso pasan por el launcher",
    )

    val supportedVersions = Tr("Supported versions", "Versiones compatibles")
    // Filled with the mod version and the Fabric API version.
    val versionDetail = Tr(
        "Mod %1\$s · Fabric API %2\$s",
        "Mod %1\$s · Fabric API %2\$s",
    )
    /**
     * This has the same two-argument shape as versionDetail, but the second argument is free text
     * rather than a number placed after a fixed "Fabric API" label. Formatting it with "A" and
     * "NeoForge B" gives "Mod A · NeoForge B". In Kotlin source, \$ escapes the template sign, so
     * the string that actually runs contains %1$s and %2$s.
     */
    val versionDetailLoader = Tr(
        "Mod %1\$s · %2\$s",
        "Mod %1\$s · %2\$s",
    )

    val create = Tr(
        "Create Allavel Client instance",
        "Crear instancia de Allavel Client",
    )

    val modules = Tr("Built-in mods", "Mods integrados")
    /**
     * Takes the same kind of %d count as intro, so the header and this line read alike. With 30 it
     * renders "30 modules, each with its own settings".
     */
    val modulesCount = Tr(
        "%d modules, each with its own settings",
        "%d módulos, cada uno con sus ajustes",
    )
    /**
     * The 1.8.9 exclusion describes the modules that need the launcher's online features, meaning
     * the ones whose descriptions end in "Needs the Allavel Launcher". This note has to stay true
     * if that list changes.
     */
    val modulesNote = Tr(
        "Modules marked Beta are still being tuned. On Minecraft 1.8.9 the modules that need the launcher's online features are not included.",
        "Los módulos marcados como Beta aún se están ajustando. En Minecraft 1.8.9 no se incluyen los módulos que necesitan las funciones en línea del launcher.",
    )
    /**
     * These are the three category labels for grouping modules. Each category header is followed
     * by categoryCount filled with that group's size.
     */
    val categoryHud = Tr("HUD", "HUD")
    val categoryGameplay = Tr("Gameplay", "Juego")
    val categoryVisual = Tr("Visual", "Visual")
    // Filled with the number of modules in the category.
    val categoryCount = Tr("%d modules", "%d módulos")

    val instances = Tr("Instances with the client", "Instancias con el cliente")
    /**
     * The five instance types listed here are the ones the client section accepts. "Toggle it per
     * instance" is the state that enabled and disabled below label.
     */
    val instancesBody = Tr(
        "Vanilla, Fabric, Quilt, NeoForge and Forge instances on a supported version can run the client. Toggle it per instance.",
        "Las instancias Vanilla, Fabric, Quilt, NeoForge y Forge en una versión compatible pueden usar el cliente. Actívalo por instancia.",
    )
    /**
     * noInstances is the heading and noInstancesBody the explanation for an empty instance list.
     * The body points the user to the create action, whose label is the create entry.
     */
    val noInstances = Tr(
        "No compatible instances yet",
        "Aún no hay instancias compatibles",
    )
    val noInstancesBody = Tr(
        "Create an Allavel Client instance to start playing with the built-in mods.",
        "Crea una instancia de Allavel Client para empezar a jugar con los mods integrados.",
    )
    /**
     * Opposite labels for one instance's client toggle. They are translated separately, so each
     * language keeps its own wording for the two states.
     */
    val enabled = Tr("Enabled", "Activado")
    val disabled = Tr("Disabled", "Desactivado")
    val openConfig = Tr("Open client config", "Abrir configuración del cliente")
    /**
     * A shorter form of openConfig for places with little room. openConfigHint gives the longer
     * explanation of what the action opens.
     */
    val configShort = Tr("Config", "Ajustes")
    /**
     * This names the same file path as configNote. If the config file is renamed, both texts must
     * change in both languages.
     */
    val openConfigHint = Tr(
        "Opens the folder with config/enzonicclient.json",
        "Abre la carpeta con config/enzonicclient.json",
    )
    val keybinds = Tr("Keybinds", "Atajos de teclado")
    /**
     * The word "Defaults" matters because the key labels below show only the default bindings,
     * while users can rebind them in either place named here.
     */
    val keybindsBody = Tr(
        "Defaults; search and change them on the Keybinds page of the Allavel menu, or in Options › Controls › Key Binds.",
        "Valores predeterminados; búscalos y cámbialos en la página de atajos del menú de Allavel o en Opciones › Controles › Asignación de teclas.",
    )

    val hudEditor = Tr("HUD editor", "Editor de HUD")
    val configNote = Tr(
        "Settings are saved per instance in config/enzonicclient.json. A corrupt or newer file is backed up and reset automatically.",
        "Los ajustes se guardan por instancia en config/enzonicclient.json. Un archivo dañado o más nuevo se respalda y se restablece automáticamente.",
    )

    /**
     * Each key label pairs with an action description by meaning. The "(hold)" and "(tap)"
     * suffixes separate held keys from tapped ones. keyC is held, matching zoomDesc. keyLeftAlt is
     * held, matching freelookDesc. The sprint and sneak keys are tapped, matching
     * toggleSprintDesc.
     */
    val keyRightShift = Tr("Right Shift", "Mayús derecha")
    val keyC = Tr("C (hold)", "C (mantener)")
    val keyScroll = Tr("Scroll while zooming", "Rueda al hacer zoom")
    val keySprint = Tr("Sprint key (tap)", "Tecla de correr (pulsar)")
    val keySneak = Tr("Sneak key (tap)", "Tecla de agacharse (pulsar)")
    val keyLeftAlt = Tr("Left Alt (hold)", "Alt izquierda (mantener)")
    /**
     * These letters stay the same in both languages and repeat defaults that other texts also
     * state. O appears in overlayDesc, B in waypointsDesc and M in worldMapDesc. Changing a
     * default binding means editing the label and that description together.
     */
    val keyO = Tr("O", "O")
    val keyB = Tr("B", "B")
    val keyM = Tr("M", "M")
    /**
     * The same shortcut is written as "Ctrl+F in chat" in chatDesc, so the two texts describe one
     * binding.
     */
    val keyCtrlF = Tr("Ctrl + F", "Ctrl + F")
    /**
     * Shown for actions without a default key, such as the ones actUnbound lists as needing
     * assignment in the Allavel menu.
     */
    val keyUnset = Tr("Not set", "Sin asignar")
    /**
     * From here to keyRightClick the labels describe HUD editor controls. They line up by meaning
     * with actMove, actFreeMove, actCornerResize, actResize, actNudge, actScaleKeys, actReset and
     * actSettings. For example, keyMinusEquals matches actScaleKeys.
     */
    val keyDrag = Tr("Drag", "Arrastrar")
    val keyShiftDrag = Tr("Shift + drag", "Mayús + arrastrar")
    val keyCornerDrag = Tr("Drag a corner", "Arrastrar una esquina")
    val keyWheel = Tr("Scroll", "Rueda")
    val keyArrows = Tr("Arrow keys", "Flechas")
    val keyMinusEquals = Tr("- and =", "- y =")
    val keyR = Tr("R", "R")
    val keyRightClick = Tr("Right-click", "Clic derecho")

    /**
     * The parenthetical names a second way into the same menu, so this description stays correct
     * even for a user who has unbound the key.
     */
    val actMenu = Tr(
        "Open the Allavel menu (also: the badge on the title and pause screens)",
        "Abrir el menú de Allavel (también: la insignia en las pantallas de título y pausa)",
    )
    val actZoom = Tr("Zoom in", "Acercar con zoom")
    val actZoomAdjust = Tr("Adjust the zoom level", "Ajustar el nivel de zoom")
    val actSprint = Tr("Toggle sprint on or off", "Activar o desactivar correr")
    /**
     * The setting named here refers to the toggleSprint module by its display name. The Spanish
     * text uses "Correr fijo", which is the Spanish value of toggleSprint, so renaming that module
     * means updating this text too.
     */
    val actSneak = Tr(
        "Toggle sneak (turn it on in Toggle Sprint settings)",
        "Alternar agacharse (actívalo en los ajustes de Correr fijo)",
    )
    /**
     * This text restates the server restrictions that appear in freelookDesc. The two must agree
     * whenever the list of places where freelook is off changes.
     */
    val actFreelook = Tr(
        "Look around in third person without turning (off on servers that opt out and on Hypixel)",
        "Mirar alrededor en tercera persona sin girar (desactivado en servidores que lo rechazan y en Hypixel)",
    )
    val actOverlay = Tr(
        "Open the friends overlay (needs the Allavel Launcher)",
        "Abrir el panel de amigos (necesita el Allavel Launcher)",
    )
    val actWaypoints = Tr(
        "Open the waypoints panel",
        "Abrir el panel de puntos de ruta",
    )
    val actWorldMap = Tr("Open the world map", "Abrir el mapa del mundo")
    val actSearch = Tr(
        "Search the chat, or the open container",
        "Buscar en el chat o en el contenedor abierto",
    )
    /**
     * The module names listed here match the display names of fullbright, lightLevels and
     * containers in both languages. If one of those modules is renamed, this list has to be
     * renamed with it.
     */
    val actUnbound = Tr(
        "Fullbright, Light Levels, the music keys, Quick waypoint, Share position and the Container Buttons actions (assign them in the Allavel menu)",
        "Brillo total, Niveles de luz, las teclas de música, punto de ruta rápido, compartir posición y las acciones de Botones de contenedor (asígnalas en el menú de Allavel)",
    )
    val actMove = Tr(
        "Move an element (snaps to edges, center and other elements)",
        "Mover un elemento (se ajusta a bordes, centro y otros elementos)",
    )
    val actFreeMove = Tr(
        "Move or resize without snapping",
        "Mover o cambiar el tamaño sin ajuste",
    )
    /**
     * actCornerResize says the opposite corner stays fixed. actResize applies to whichever element
     * is under the cursor, and actFreeMove is the no-snapping version of actMove.
     */
    val actCornerResize = Tr(
        "Resize an element (the opposite corner stays put)",
        "Cambiar el tamaño de un elemento (la esquina opuesta no se mueve)",
    )
    val actResize = Tr(
        "Resize the element under the cursor",
        "Cambiar el tamaño del elemento bajo el cursor",
    )
    /**
     * The step of 10 in parentheses is the Shift multiplier. Plain arrow keys move the selected
     * element by a smaller step that this text does not state.
     */
    val actNudge = Tr(
        "Nudge the selected element (Shift: 10 at a time)",
        "Desplazar el elemento seleccionado (Mayús: de 10 en 10)",
    )
    val actScaleKeys = Tr(
        "Make the selected element smaller or bigger",
        "Hacer más pequeño o más grande el elemento seleccionado",
    )
    val actReset = Tr("Reset the element", "Restablecer el elemento")
    val actSettings = Tr("Open the element's settings", "Abrir los ajustes del elemento")

    // ── Instance creation ────────────────────────────────────────────────
    val createTitle = Tr("New Allavel Client instance", "Nueva instancia de Allavel Client")
    val version = Tr("Minecraft version", "Versión de Minecraft")
    val nameLabel = Tr("Name", "Nombre")
    /**
     * Heads the loader choice in the creation form. The options that follow are Fabric, NeoForge,
     * Forge and Vanilla plus client. Each option is a short name with a body text explaining it.
     */
    val loaderLabel = Tr("Runs on", "Se ejecuta con")
    val fabricOption = Tr("Fabric", "Fabric")
    val fabricOptionBody = Tr(
        "A Fabric instance: add other Fabric mods alongside the client.",
        "Una instancia de Fabric: añade otros mods de Fabric junto al cliente.",
    )
    val neoForgeOption = Tr("NeoForge", "NeoForge")
    val neoForgeOptionBody = Tr(
        "A NeoForge instance: add NeoForge mods alongside the client.",
        "Una instancia de NeoForge: añade mods de NeoForge junto al cliente.",
    )
    val forgeOption = Tr("Forge", "Forge")
    val forgeOptionBody = Tr(
        "A Forge instance: add Forge mods alongside the client.",
        "Una instancia de Forge: añade mods de Forge junto al cliente.",
    )
    /**
     * Unlike the three loader options, this one describes an instance that runs Fabric Loader only
     * while the client is enabled. That is why resolvingLoader is about Fabric Loader.
     */
    val vanillaOption = Tr("Vanilla + client", "Vanilla + cliente")
    val vanillaOptionBody = Tr(
        "A Vanilla instance; the client runs on Fabric Loader only when enabled, and you can still play pure vanilla.",
        "Una instancia Vanilla; el cliente usa Fabric Loader solo cuando está activado, y puedes seguir jugando vanilla puro.",
    )
    val launchAfter = Tr("Launch after creating", "Iniciar después de crear")
    /**
     * Ends with a single ellipsis character rather than three dots, in both languages.
     */
    val resolvingLoader = Tr(
        "Finding the latest Fabric Loader…",
        "Buscando el Fabric Loader más reciente…",
    )
    // Filled with the new instance's name.
    val created = Tr("Created %s", "%s creada")
    // Allavel Client is a brand name and stays the same in both languages.
    val defaultName = Tr("Allavel Client %s", "Allavel Client %s")

    // ── Module names and descriptions ────────────────────────────────────
    val fps = Tr("FPS", "FPS")
    /**
     * From here on each module has a name value and a matching value with a "Desc" suffix, for
     * example fps and fpsDesc. The value names do not always match the display names. For example,
     * pack is shown as "Pack Display" and soundRadar as "Sound Indicators".
     */
    val fpsDesc = Tr("Frames rendered per second.", "Fotogramas por segundo.")
    val cps = Tr("CPS", "CPS")
    val cpsDesc = Tr("Left and right clicks per second.", "Clics izquierdos y derechos por segundo.")
    val keystrokes = Tr("Keystrokes", "Teclas")
    val keystrokesDesc = Tr("Shows WASD, mouse buttons and space as you press them.", "Muestra WASD, los botones del ratón y espacio al pulsarlos.")
    val armor = Tr("Armor Status", "Estado de armadura")
    val armorDesc = Tr("Worn armor and held item with remaining durability.", "Armadura equipada y objeto en mano con su durabilidad.")
    val potions = Tr("Potion Effects", "Efectos de pociones")
    val potionsDesc = Tr("Active effects with level and time left.", "Efectos activos con nivel y tiempo restante.")
    val coords = Tr("Coordinates", "Coordenadas")
    val coordsDesc = Tr("Position, facing direction and biome.", "Posición, dirección y bioma.")
    val ping = Tr("Ping", "Ping")
    val pingDesc = Tr("Your latency as reported by the server.", "Tu latencia según el servidor.")
    val clock = Tr("Clock", "Reloj")
    val clockDesc = Tr("Your computer's local time.", "La hora local de tu equipo.")
    val server = Tr("Server Address", "Dirección del servidor")
    val serverDesc = Tr("Address of the server you are playing on.", "Dirección del servidor en el que juegas.")
    val speed = Tr("Speedometer", "Velocímetro")
    val speedDesc = Tr("How fast you (or your vehicle) are moving.", "Lo rápido que te mueves tú o tu vehículo.")
    val memory = Tr("Memory Usage", "Uso de memoria")
    val memoryDesc = Tr("Java heap memory in use.", "Memoria de Java en uso.")
    val toggleSprint = Tr("Toggle Sprint", "Correr fijo")
    val toggleSprintDesc = Tr("Tap sprint or sneak to keep it on, with a status display.", "Pulsa correr o agacharse para mantenerlo activo, con indicador.")
    val keyToggles = Tr("Hold-to-Toggle", "Mantener a alternar")
    /**
     * This describes two scopes: the vanilla movement, attack and use keys, and, as an opt-in, the
     * hold keys of modules such as zoom. The zoom hold key is also the one labelled by keyC.
     */
    val keyTogglesDesc = Tr(
        "Make any movement, attack or use key a toggle (press once to hold, again to let go), and optionally the hold keys of modules such as zoom.",
        "Convierte cualquier tecla de movimiento, ataque o uso en un interruptor (pulsa una vez para mantener, otra para soltar), y opcionalmente las teclas de módulos como el zoom.",
    )
    val zoom = Tr("Zoom", "Zoom")
    val zoomDesc = Tr("Hold the zoom key to zoom in. Scroll to adjust.", "Mantén la tecla de zoom para acercar. Usa la rueda para ajustar.")
    val fullbright = Tr("Fullbright", "Brillo total")
    val fullbrightDesc = Tr("See in the dark without changing your brightness setting.", "Ve en la oscuridad sin cambiar tu ajuste de brillo.")
    val crosshair = Tr("Crosshair", "Mira")
    val crosshairDesc = Tr("Replace the crosshair with your own style and color.", "Sustituye la mira por tu propio estilo y color.")
    val itemCounter = Tr("Item Counter", "Contador de objetos")
    val itemCounterDesc = Tr("Counts arrows, totems, golden apples, pearls or the held item.", "Cuenta flechas, tótems, manzanas doradas, perlas o el objeto en mano.")
    val pack = Tr("Pack Display", "Paquetes activos")
    val packDesc = Tr("Names of your active resource packs.", "Nombres de tus paquetes de recursos activos.")
    val music = Tr("Music", "Música")
    /**
     * Allavel Radio is the only source here that plays a remote broadcast. That matches the
     * noNetwork line, which says the mod goes online only for the radio. Only one source plays at
     * a time, and Minecraft's own music is the default.
     */
    val musicDesc = Tr(
        "Music from one source at a time: Minecraft's own background music (what plays now, skip, stop, play now, music volume and the time between tracks), or an optional source you pick: Allavel Radio (plays the broadcast from stream.example and shows the song, artist and queue), your own MP3 folder, or what your computer's media player is playing. Only Minecraft's music is on by default.",
        "Música de una fuente a la vez: la música de fondo de Minecraft (qué suena, saltar, detener, reproducir ya, volumen y tiempo entre pistas) o una fuente opcional que elijas: Allavel Radio (reproduce la emisión de stream.example y muestra la canción, el artista y la cola), tu carpeta de MP3 o lo que suena en el reproductor de tu equipo. Por defecto solo está activa la música de Minecraft.",
    )
    val containers = Tr("Container Buttons", "Botones de contenedor")
    /**
     * The action names listed here are the "Container Buttons actions" that actUnbound says have
     * no default key. The one-click-per-tick pacing applies on servers.
     */
    val containersDesc = Tr(
        "Sort, Take matching, Store matching, Take all and Store all on chests, barrels, shulker boxes, hoppers, dispensers and droppers, and Sort for your inventory. Uses vanilla clicks, one per tick on servers.",
        "Ordenar, Coger iguales, Guardar iguales, Coger todo y Guardar todo en cofres, barriles, cajas de shulker, tolvas, dispensadores y soltadores, y Ordenar para tu inventario. Usa clics como en vanilla, uno por tick en servidores.",
    )
    val containerSearch = Tr("Container Search", "Búsqueda en contenedores")
    val containerSearchDesc = Tr(
        "A search box under chests, barrels, shulker boxes and other containers: matching items light up in the container and your inventory. Only highlights; it never clicks.",
        "Un cuadro de búsqueda bajo cofres, barriles, cajas de shulker y otros contenedores: los objetos que coinciden se resaltan en el contenedor y tu inventario. Solo resalta; nunca hace clic.",
    )
    /**
     * The name is the same in both languages because it refers to another mod by name. The
     * description closes by comparing the module to that mod.
     */
    val mouseTweaks = Tr("Mouse Tweaks", "Mouse Tweaks")
    val mouseTweaksDesc = Tr(
        "Right-drag puts one item in every slot, left-drag gathers (Shift: moves) items of the same kind, Shift + left-drag moves every slot, and the wheel moves items between inventories. Works like the Mouse Tweaks mod, with vanilla clicks.",
        "Arrastrar con clic derecho pone un objeto en cada casilla, arrastrar con clic izquierdo reúne (Mayús: mueve) objetos del mismo tipo, Mayús + arrastrar con clic izquierdo mueve cada casilla, y la rueda mueve objetos entre inventarios. Funciona como el mod Mouse Tweaks, con clics como en vanilla.",
    )
    val saturation = Tr("Saturation", "Saturación")
    val saturationDesc = Tr("Saturation, food preview and exhaustion on the hunger bar, plus food tooltips.", "Saturación, vista previa de comida y agotamiento en la barra de hambre, y descripciones de comida.")
    val itemTooltips = Tr("Item Tooltips", "Descripciones de objetos")
    val itemTooltipsDesc = Tr("Shows a shulker box's contents as a grid, exact durability and each enchantment's maximum level in item tooltips.", "Muestra el contenido de una caja de shulker en cuadrícula, la durabilidad exacta y el nivel máximo de cada encantamiento en las descripciones.")
    val screenshots = Tr("Screenshot Tools", "Herramientas de capturas")
    /**
     * F2 is given as the key that triggers the save, and the clipboard copy happens after that
     * save.
     */
    val screenshotsDesc = Tr("After the screenshot key (F2) saves a screenshot, it is also copied to the clipboard as an image, ready to paste.", "Cuando la tecla de captura (F2) guarda una captura, también se copia al portapapeles como imagen, lista para pegar.")
    val freelook = Tr("Freelook", "Vista libre")
    val freelookDesc = Tr("Hold the key to look around in third person without turning. Off on servers that opt out and on Hypixel.", "Mantén la tecla para mirar alrededor en tercera persona sin girar. Desactivada en servidores que lo piden y en Hypixel.")
    val chat = Tr("Chat", "Chat")
    val chatDesc = Tr("Timestamps, stacked repeats, search (Ctrl+F in chat), click to copy and a longer history kept across reconnects.", "Hora, mensajes repetidos agrupados, búsqueda (Ctrl+F en el chat), clic para copiar e historial más largo entre reconexiones.")
    val chatCoords = Tr("Coordinates in Chat", "Coordenadas en el chat")
    val chatCoordsDesc = Tr("Coordinates in chat messages get a link that adds a waypoint; a key types your position into the chat box.", "Las coordenadas de los mensajes del chat reciben un enlace que añade un punto; una tecla escribe tu posición en el chat.")
    val visuals = Tr("Visual Tweaks", "Ajustes visuales")
    val visualsDesc = Tr("Block outline, low fire, clearer water/lava fog (vanilla-level on servers), hit color, held item size, no hurt shake.", "Contorno de bloque, fuego bajo, niebla de agua/lava más clara (nivel vanilla en servidores), color de golpe, tamaño del objeto, sin sacudida.")
    val lightLevels = Tr("Light Levels", "Niveles de luz")
    val lightLevelsDesc = Tr("Marks the blocks around you where monsters can spawn: red at any time, yellow at night. Only blocks you can see.", "Marca los bloques a tu alrededor donde pueden aparecer monstruos: rojo a cualquier hora, amarillo de noche. Solo bloques que puedes ver.")
    val scoreboard = Tr("Scoreboard", "Marcador")
    val scoreboardDesc = Tr("Move, scale or hide the sidebar scoreboard (Edit HUD) and hide its red score numbers.", "Mueve, escala u oculta el marcador lateral (Editar HUD) y oculta sus números rojos.")
    val nametags = Tr("Nametags & Tab", "Nombres y Tab")
    val nametagsDesc = Tr("Your own name tag in third person, numeric ping and player heads in the tab list.", "Tu propio nombre en tercera persona, ping numérico y cabezas en la lista de jugadores.")
    val minimap = Tr("Minimap", "Minimapa")
    /**
     * This uses the same wording as worldMapDesc about caves in singleplayer and on servers that
     * allow it, and about servers disabling the map. The two should be edited together.
     */
    val minimapDesc = Tr("Surface map of loaded chunks with visible entities and waypoints. The cave view works in singleplayer, and on a server only if the server allows it. Servers can disable the minimap.", "Mapa de superficie de los chunks cargados con entidades visibles y puntos. La vista de cuevas funciona en un jugador, y en un servidor solo si el servidor la permite. Los servidores pueden desactivar el minimapa.")
    val waypoints = Tr("Waypoints", "Puntos de ruta")
    val waypointsDesc = Tr("Waypoints per world and server with beacons and an automatic death point. Press B to manage them.", "Puntos por mundo y servidor con balizas y un punto automático al morir. Pulsa B para gestionarlos.")
    val worldMap = Tr("World Map", "Mapa del mundo")
    val worldMapDesc = Tr("Full-screen map of the chunks you have explored, saved per world and server. Press M to open it. No entities; the Cave button shows the caves around you in singleplayer, and on a server only if the server allows it. Servers can disable the map.", "Mapa a pantalla completa de los chunks que has explorado, guardado por mundo y servidor. Pulsa M para abrirlo. Sin entidades; el botón Cuevas muestra las cuevas a tu alrededor en un jugador, y en un servidor solo si el servidor lo permite. Los servidores pueden desactivar el mapa.")
    val streamer = Tr("Streamer mode", "Modo streamer")
    val streamerDesc = Tr("Hides coordinates, the server address, friend names and messages while you stream. Follows the Allavel Launcher's streamer mode, or stays on.", "Oculta coordenadas, la dirección del servidor, nombres de amigos y mensajes mientras transmites. Sigue el modo streamer del Allavel Launcher, o se queda activado.")
    val session = Tr("Session Stats", "Estadísticas de sesión")
    val sessionDesc = Tr("This session's play time, deaths, blocks mined and distance travelled.", "Tiempo de juego, muertes, bloques picados y distancia recorrida en esta sesión.")
    val durability = Tr("Durability Warning", "Aviso de durabilidad")
    val durabilityDesc = Tr("A toast and a sound when a held tool or worn armor falls under the threshold, and again just before it breaks.", "Un aviso y un sonido cuando una herramienta en la mano o una pieza de armadura baja del umbral, y otra vez justo antes de romperse.")
    val deathRecap = Tr("Death Recap", "Resumen de muerte")
    val deathRecapDesc = Tr("After you die, a card shows the cause, the coordinates, the time and a link to the death waypoint.", "Al morir, una tarjeta muestra la causa, las coordenadas, la hora y un enlace al punto de muerte.")
    val reconnect = Tr("Auto Reconnect", "Reconexión automática")
    /**
     * The default never reconnects after a ban or kick. The clause "unless you choose so" tells
     * the user there is a setting that overrides this default.
     */
    val reconnectDesc = Tr("Reconnects after a dropped connection (never after a ban or a kick, unless you choose so) and alerts you when a server queue lets you in.", "Vuelve a conectar tras perder la conexión (nunca tras un baneo o una expulsión, salvo que lo elijas) y avisa cuando la cola de un servidor te deja entrar.")
    val hudProfiles = Tr("HUD Profiles", "Perfiles de HUD")
    val hudProfilesDesc = Tr("Save HUD layouts (PvP, survival, recording...) and switch between them automatically by server.", "Guarda diseños del HUD (PvP, supervivencia, grabación...) y cambia entre ellos automáticamente según el servidor.")
    val soundRadar = Tr("Sound Indicators", "Indicadores de sonido")
    val soundRadarDesc = Tr("Arrows around the crosshair point to nearby sounds (footsteps, mobs, explosions), with the subtitle. Servers can turn it off.", "Flechas alrededor de la mira señalan los sonidos cercanos (pasos, criaturas, explosiones), con el subtítulo. Los servidores pueden desactivarlo.")
    val obs = Tr("OBS Widgets", "Widgets para OBS")
    val obsDesc = Tr("FPS, CPS, ping, now playing and session stats as a browser source for OBS, on this computer only (127.0.0.1). Nothing listens while off.", "FPS, CPS, ping, la música que suena y las estadísticas de sesión como fuente de navegador para OBS, solo en este equipo (127.0.0.1). Desactivado, no escucha nada.")
    val openWorld = Tr("Open to friends", "Abrir a amigos")
    val openWorldDesc = Tr("Open your singleplayer world to friends over the internet from the pause menu, through the Allavel tunnel. Needs the Allavel Launcher.", "Abre tu mundo de un jugador a tus amigos por internet desde el menú de pausa, a través del túnel de Allavel. Necesita el Allavel Launcher.")
    val overlay = Tr("Allavel overlay", "Panel de Allavel")
    /**
     * "Press O" repeats keyO, and the friends panel is the same one actOverlay describes. All
     * three must change together if the default key changes.
     */
    val overlayDesc = Tr("Press O in game for your friends, invites to your world and joining a friend's world. Needs the Allavel Launcher.", "Pulsa O en el juego para ver a tus amigos, invitarlos a tu mundo y unirte al mundo de un amigo. Necesita el Allavel Launcher.")
    val worldBackup = Tr("World backups", "Copias de mundos")
    val worldBackupDesc = Tr("Back up the world you are playing from the pause menu; the launcher keeps the backup. Needs the Allavel Launcher.", "Haz una copia del mundo en el que juegas desde el menú de pausa; el launcher guarda la copia. Necesita el Allavel Launcher.")

}
