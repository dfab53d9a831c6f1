/*
 * Describes each optional launcher feature as one enum entry with a string id and two Tr values, a
 * title and a description, each built from an English string and a Spanish string. 86 of the 124
 * entries are marked beta through the companion set BETA. The beta property of an entry is worked
 * out on each read by checking membership in that set, so the set alone decides beta status. The
 * text sometimes mentions other entries, for example with "needs Friends", but only in the
 * wording; no field links one entry to another. values() and entries follow the declaration order
 * below, which is unrelated to beta status.
 */
package com.allavel.launcher.core.settings

import com.allavel.launcher.i18n.Tr

/** Optional launcher features with their id, title and description; [beta] marks the ones in [BETA]. */
enum class BetaFeature(
    val id: String,
    val title: Tr,
    val description: Tr,
) {
    /**
     * Every id in this enum is the constant name in lower case, with underscores turned into
     * hyphens, as "worlds" here. The id is a separate literal, so renaming a constant leaves its
     * id unchanged. WORLDS is the first constant, ordinal 0, and is not listed in BETA, so its
     * beta is false.
     */
    WORLDS(
        "worlds",
        Tr("Worlds, backups and datapacks", "Mundos, copias de seguridad y datapacks"),
        Tr(
            "A Worlds tab on instances: back up, restore and copy worlds, and add datapacks.",
            "Una pestaña Mundos en las instancias: copia, restaura y duplica mundos y añade datapacks.",
        ),
    ),
    /**
     * Not in BETA, so beta is false. The three dimensions and two marker kinds are listed in the
     * same order in both description strings, so a change to that list belongs in both.
     */
    WORLD_MAP(
        "world-map",
        Tr("World map preview", "Vista previa del mapa del mundo"),
        Tr(
            "A top-down map of a world's overworld, Nether and End with spawn and player markers, rendered from the save files.",
            "Un mapa desde arriba del mundo normal, el Nether y el End con marcadores de aparición y jugador, a partir de los archivos del mundo.",
        ),
    ),
    /**
     * Not in BETA. The description lists six statistics and two scopes, per world and per
     * instance, in the same order in both languages.
     */
    WORLD_STATS(
        "world-stats",
        Tr("World stats and advancements", "Estadísticas y logros de mundos"),
        Tr(
            "Blocks mined, mobs killed, deaths, distance, play time and advancement progress per world and per instance.",
            "Bloques minados, criaturas eliminadas, muertes, distancia, tiempo de juego y progreso de logros por mundo y por instancia.",
        ),
    ),
    /**
     * Not in BETA. The schedule in the text ("every few days", "the last few") has no numbers, and
     * this entry holds no count or interval.
     */
    AUTO_BACKUPS(
        "auto-backups",
        Tr("Automatic world backups", "Copias automáticas de mundos"),
        Tr(
            "Back up changed worlds before playing, every few days or before mod and modpack updates, keeping the last few.",
            "Copia los mundos modificados antes de jugar, cada pocos días o antes de actualizar mods y modpacks, conservando las últimas.",
        ),
    ),
    /**
     * Not in BETA. The title names two tabs, but the description adds crash reports as a third
     * kind of file.
     */
    INSTANCE_FILES(
        "instance-files",
        Tr("Screenshots and logs tabs", "Pestañas de capturas y registros"),
        Tr(
            "Browse an instance's screenshots, logs and crash reports, and share a log link.",
            "Explora las capturas, registros e informes de fallos de una instancia y comparte un enlace a un registro.",
        ),
    ),
    /**
     * Not in BETA. It is one of three entries that put content on Home, with ALLAVEL_NEWS and
     * CONTINUE_PLAYING; of the three, only CONTINUE_PLAYING is in BETA.
     */
    QUICK_PLAY_WORLDS(
        "quick-play-worlds",
        Tr("Jump back in on Home", "Volver a jugar en Inicio"),
        Tr(
            "Recent singleplayer worlds on Home that open straight into the world.",
            "Mundos recientes en Inicio que se abren directamente en el mundo.",
        ),
    ),
    /**
     * Not in BETA. The description names seven other launchers, and the Spanish string repeats the
     * same seven names unchanged.
     */
    IMPORT_LAUNCHERS(
        "import-launchers",
        Tr("Import from other launchers", "Importar desde otros launchers"),
        Tr(
            "Copy instances from Prism, MultiMC, CurseForge, Modrinth App, ATLauncher, GDLauncher and the Minecraft Launcher.",
            "Copia instancias de Prism, MultiMC, CurseForge, Modrinth App, ATLauncher, GDLauncher y el Minecraft Launcher.",
        ),
    ),
    /**
     * Not in BETA. It has no link to KEYBOARD_SHORTCUTS despite the shared word; the two ids
     * differ only in their first part.
     */
    DESKTOP_SHORTCUTS(
        "desktop-shortcuts",
        Tr("Desktop shortcuts", "Accesos directos"),
        Tr(
            "Create a desktop shortcut that launches an instance.",
            "Crea un acceso directo en el escritorio que inicia una instancia.",
        ),
    ),
    /**
     * The first constant in declaration order that BETA lists, and also the first name written in
     * the set, so its beta is true. SAFE_UPDATE_TEST, PACK_UPDATE_SUMMARY and RESTORE_POINTS also
     * describe steps around updates, and all of them are in BETA too.
     */
    MODPACK_UPDATES(
        "modpack-updates",
        Tr("Modpack updates", "Actualizaciones de modpacks"),
        Tr(
            "Update installed modpacks in place, keeping your worlds and your own mods.",
            "Actualiza los modpacks instalados conservando tus mundos y tus propios mods.",
        ),
    ),
    /**
     * Not in BETA, even though MODPACK_UPDATES just above is; declaration order says nothing about
     * beta status.
     */
    CONTENT_LOCKS_CHANGELOGS(
        "content-locks-changelogs",
        Tr("Version locks and changelogs", "Bloqueo de versiones y cambios"),
        Tr(
            "Lock a mod to its version and read changelogs before updating.",
            "Bloquea la versión de un mod y lee los cambios antes de actualizar.",
        ),
    ),
    /**
     * Not in BETA. CLOUD_SYNC, which is in BETA, names skins among the things it syncs, but the
     * enum holds no link between the two.
     */
    SKINS(
        "skins",
        Tr("Skins and capes", "Skins y capas"),
        Tr(
            "Change your skin and cape and keep a skin library.",
            "Cambia tu skin y tu capa y guarda una biblioteca de skins.",
        ),
    ),
    /**
     * Not in BETA. Window size, Java override, environment variables and the two command hooks
     * appear in the same order in both description strings.
     */
    LAUNCH_OPTIONS(
        "launch-options",
        Tr("Advanced launch options", "Opciones de inicio avanzadas"),
        Tr(
            "Window size, Java override, environment variables and commands before launch and after exit.",
            "Tamaño de ventana, Java propio, variables de entorno y comandos antes de iniciar y al salir.",
        ),
    ),
    /**
     * Not in BETA. The two title strings are identical, with the service name left untranslated,
     * while the description pair differs.
     */
    DISCORD_PRESENCE(
        "discord-presence",
        Tr("Discord Rich Presence", "Discord Rich Presence"),
        Tr(
            "Show what you are playing on your Discord profile.",
            "Muestra a qué juegas en tu perfil de Discord.",
        ),
    ),
    /**
     * Not in BETA. The English texts use British spellings such as "Minimise" and "behaviour", in
     * line with "Colour" and "organise" elsewhere in this enum.
     */
    TRAY(
        "tray",
        Tr("Tray icon and launch behaviour", "Icono en la bandeja y comportamiento al iniciar"),
        Tr(
            "Minimise or hide the launcher to the tray while you play.",
            "Minimiza u oculta el launcher en la bandeja mientras juegas.",
        ),
    ),
    /**
     * Not in BETA. Accent colour and background are kept apart from WEBSITE_STYLE, a BETA entry
     * whose text says light or dark mode still follows the appearance setting.
     */
    THEMES(
        "themes",
        Tr("Accent colours and backgrounds", "Colores de acento y fondos"),
        Tr(
            "Pick an accent colour and a background image.",
            "Elige un color de acento y una imagen de fondo.",
        ),
    ),
    /**
     * Not in BETA, yet INGAME_OVERLAY and SHARE_WAYPOINTS, both in BETA, say in their descriptions
     * that they need this feature. They refer to it by its titles "Friends" and "Amigos". The
     * dependency lives only in that text, so renaming either title means editing those strings as
     * well.
     */
    FRIENDS(
        "friends",
        Tr("Friends", "Amigos"),
        Tr(
            "Add friends, see what they play and join their server.",
            "Añade amigos, mira a qué juegan y únete a su servidor.",
        ),
    ),
    /**
     * In BETA, so beta is true. The description says the instance changes only if the copy starts;
     * no field of this entry holds that rule.
     */
    SAFE_UPDATE_TEST(
        "safe-update-test",
        Tr("Test updates before applying", "Probar actualizaciones antes de aplicarlas"),
        Tr(
            "Update a copy of the instance first and launch it to the main menu; your instance only changes if the copy starts.",
            "Actualiza primero una copia de la instancia y la inicia hasta el menú; tu instancia solo cambia si la copia arranca.",
        ),
    ),
    /**
     * In BETA. MOD_WATCHES and MOD_ALTERNATIVES both refer to "the upgrade wizard", which matches
     * this entry's title, and both are in BETA as well.
     */
    VERSION_UPGRADE(
        "version-upgrade",
        Tr("Minecraft version upgrade wizard", "Asistente para cambiar de versión de Minecraft"),
        Tr(
            "Check which mods and packs exist for a newer Minecraft version and create an upgraded copy of an instance.",
            "Comprueba qué mods y paquetes existen para una versión más nueva de Minecraft y crea una copia actualizada de una instancia.",
        ),
    ),
    /**
     * In BETA. The description allows either a single mod or a pair of mods as the result, and the
     * Spanish text keeps the same either-or in parentheses.
     */
    CRASH_BISECT(
        "crash-bisect",
        Tr("Find the mod causing crashes", "Encontrar el mod que causa fallos"),
        Tr(
            "Test-launch a copy of the instance with half of the mods at a time to find the mod (or pair of mods) that crashes it.",
            "Inicia una copia de la instancia con la mitad de los mods cada vez para encontrar el mod (o la pareja de mods) que la hace fallar.",
        ),
    ),
    /**
     * Not in BETA. PACK_SIDES, which is in BETA, names this title ("Export instances", "Exportar
     * instancias") as a requirement, so those strings must stay aligned if this title changes.
     */
    INSTANCE_EXPORT(
        "instance-export",
        Tr("Export instances", "Exportar instancias"),
        Tr(
            "Export an instance as a Modrinth pack, a CurseForge pack or a Prism/MultiMC instance.",
            "Exporta una instancia como pack de Modrinth, pack de CurseForge o instancia de Prism/MultiMC.",
        ),
    ),
    /**
     * Not in BETA. PACK_SIDES also names "Server packs" and "Packs de servidor" as a requirement,
     * so this title and that description must change together.
     */
    SERVER_PACKS(
        "server-packs",
        Tr("Server packs", "Packs de servidor"),
        Tr(
            "Build a server folder or zip from an instance (server-side mods, loader, start scripts) and host it.",
            "Crea una carpeta o zip de servidor desde una instancia (mods de servidor, loader, scripts de inicio) y alójalo.",
        ),
    ),
    /**
     * In BETA. The description warns that removed plugins are deleted for good with no trash,
     * unlike the trash that UNDO_TRASH describes. It also says plugins and mods on servers on this
     * computer stay available either way.
     */
    SERVER_PLUGINS(
        "server-plugins",
        Tr("Allavel Cloud plugins", "Plugins en Allavel Cloud"),
        Tr(
            "Find, install and update plugins from Modrinth and Hangar on your Allavel Cloud servers. Removed plugins are deleted for good (no trash). Plugins and mods on servers on this computer are always available.",
            "Busca, instala y actualiza plugins desde Modrinth y Hangar en tus servidores de Allavel Cloud. Los plugins quitados se borran para siempre (sin papelera). Los plugins y mods de los servidores de este ordenador están siempre disponibles.",
        ),
    ),
    /**
     * In BETA. The five kinds of shared folder are listed in the same order in both languages.
     */
    SHARED_FOLDERS(
        "shared-folders",
        Tr("Shared folders", "Carpetas compartidas"),
        Tr(
            "Share resource packs, shaders, screenshots, schematics or worlds between instances.",
            "Comparte paquetes de recursos, shaders, capturas, esquemas o mundos entre instancias.",
        ),
    ),
    /**
     * In BETA. Its cleanup list includes trash and old backups, which ties its text to UNDO_TRASH
     * and AUTO_BACKUPS, but the enum keeps no such relation.
     */
    STORAGE_CLEANUP(
        "storage-cleanup",
        Tr("Storage cleanup", "Limpieza de almacenamiento"),
        Tr(
            "See what uses disk space and free it: trash, caches, unused game files and runtimes, old backups.",
            "Mira qué ocupa espacio y libéralo: papelera, cachés, archivos del juego y entornos sin usar, copias antiguas.",
        ),
    ),
    /**
     * Not in BETA. LAUNCH_OPTIONS and BULK_ACTIONS also mention choosing Java in their texts; of
     * those two, only BULK_ACTIONS is in BETA.
     */
    JAVA_MANAGER(
        "java-manager",
        Tr("Java manager", "Gestor de Java"),
        Tr(
            "List launcher and system Java installations, repair or delete runtimes and add your own Java.",
            "Lista las instalaciones de Java del launcher y del sistema, repara o elimina entornos y añade tu propio Java.",
        ),
    ),
    /**
     * Not in BETA. The text limits play to singleplayer and to an account that signed in before;
     * both conditions exist only in the wording.
     */
    OFFLINE_PLAY(
        "offline-play",
        Tr("Offline play", "Jugar sin conexión"),
        Tr(
            "When Microsoft cannot be reached, play singleplayer with an account that signed in before.",
            "Si no se puede contactar con Microsoft, juega en solitario con una cuenta que ya inició sesión antes.",
        ),
    ),
    /**
     * In BETA. Both strings name the same two operating systems in parentheses; display drivers
     * are handled by GPU_DRIVER_CHECK, a separate BETA entry.
     */
    DEDICATED_GPU(
        "dedicated-gpu",
        Tr("Use the dedicated GPU", "Usar la GPU dedicada"),
        Tr(
            "Ask the system to run the game on the high-performance graphics card (Windows and Linux).",
            "Pide al sistema que ejecute el juego en la tarjeta gráfica de alto rendimiento (Windows y Linux).",
        ),
    ),
    /**
     * Not in BETA. The description names three optional parts of a copy: worlds, screenshots and
     * logs.
     */
    DUPLICATE_INSTANCE(
        "duplicate-instance",
        Tr("Duplicate with options", "Duplicar con opciones"),
        Tr(
            "Duplicate an instance with progress, choosing whether to copy worlds, screenshots and logs.",
            "Duplica una instancia con progreso y elige si copiar los mundos, las capturas y los registros.",
        ),
    ),
    /**
     * Not in BETA. The text speaks of signed-in accounts, which is the same condition OFFLINE_PLAY
     * relies on.
     */
    INSTANCE_ACCOUNT(
        "instance-account",
        Tr("Account per instance", "Cuenta por instancia"),
        Tr(
            "Choose which signed-in Microsoft account launches each instance.",
            "Elige con qué cuenta de Microsoft iniciada se abre cada instancia.",
        ),
    ),
    /**
     * Not in BETA. The notes live on the instance's Settings tab, which the Spanish text calls
     * "Ajustes".
     */
    INSTANCE_NOTES(
        "instance-notes",
        Tr("Instance notes", "Notas de instancia"),
        Tr(
            "Keep plain-text notes on an instance's Settings tab.",
            "Guarda notas de texto en la pestaña Ajustes de una instancia.",
        ),
    ),
    /**
     * Not in BETA. The four parts a template saves are listed in the same order in both strings.
     */
    INSTANCE_TEMPLATES(
        "instance-templates",
        Tr("Instance templates", "Plantillas de instancia"),
        Tr(
            "Save an instance's loader, mods, configs and launch settings as a template and create new instances from it.",
            "Guarda el loader, los mods, las configuraciones y los ajustes de inicio de una instancia como plantilla y crea instancias nuevas a partir de ella.",
        ),
    ),
    /**
     * Not in BETA. Among the export entries, this one and INSTANCE_EXPORT are outside BETA, while
     * PORTABLE_BUNDLE, LICENCE_CHECK and PACK_SIDES are in it.
     */
    MODLIST_EXPORT(
        "modlist-export",
        Tr("Export mod list", "Exportar lista de mods"),
        Tr(
            "Copy or save an instance's mods as plain text, Markdown or HTML.",
            "Copia o guarda los mods de una instancia como texto, Markdown o HTML.",
        ),
    ),
    /**
     * In BETA. This is the first of seven constants whose names begin with AI_; six of them are in
     * BETA, and only AI_TRANSLATION is not.
     */
    AI_CRASH_FIXER(
        "ai-crash-fixer",
        Tr("AI crash fixer", "Reparador de fallos con IA"),
        Tr(
            "Explain a crash with Enzica and fix it with one click (disable, update, install or remove mods).",
            "Explica un fallo con Enzica y arréglalo con un clic (desactivar, actualizar, instalar o quitar mods).",
        ),
    ),
    /**
     * In BETA. The text describes three steps in a fixed order: mods are suggested, then checked
     * against a mod site, then reviewed by the user.
     */
    AI_MODPACK_BUILDER(
        "ai-modpack-builder",
        Tr("Build a modpack with AI", "Crear un modpack con IA"),
        Tr(
            "Describe a modpack; Enzica suggests mods, the launcher checks them on Modrinth and you review the list.",
            "Describe un modpack; Enzica sugiere mods, el launcher los comprueba en Modrinth y tú revisas la lista.",
        ),
    ),
    /**
     * The only AI_ constant not in BETA, so its beta is false. It translates project pages, which
     * is unrelated to the two-language title and description pairs held in this enum.
     */
    AI_TRANSLATION(
        "ai-translation",
        Tr("Translate project pages", "Traducir páginas de proyectos"),
        Tr(
            "Translate Modrinth and CurseForge descriptions and changelogs into your language with Enzica.",
            "Traduce descripciones y registros de cambios de Modrinth y CurseForge a tu idioma con Enzica.",
        ),
    ),
    /**
     * In BETA. PERFORMANCE_BOOST and LITE_MODE also deal with game speed; of the three, only
     * PERFORMANCE_BOOST is outside BETA.
     */
    AI_FPS_DOCTOR(
        "ai-fps-doctor",
        Tr("Why is my FPS low", "Por qué van lentos mis FPS"),
        Tr(
            "Checks hardware, mods and settings and lists the biggest causes with one-click fixes.",
            "Revisa el hardware, los mods y los ajustes y lista las causas principales con arreglos de un clic.",
        ),
    ),
    /**
     * In BETA. The text says nothing is applied until the user confirms; INSTANCE_REPAIR makes the
     * same statement, and both are BETA entries.
     */
    AI_INSTANCE_CHANGES(
        "ai-instance-changes",
        Tr("Ask Enzica to change my instance", "Pedir a Enzica que cambie mi instancia"),
        Tr(
            "Describe a change (add mods, swap a loader mod, lower memory); Enzica plans it and nothing is applied until you confirm.",
            "Describe un cambio (añadir mods, cambiar un mod, bajar la memoria); Enzica lo planifica y no se aplica nada hasta que confirmes.",
        ),
    ),
    /**
     * In BETA. The text keeps warning apart from sharing and calls sharing a separate opt-in. The
     * enum has no entry of its own for that opt-in; CRASH_REPORTS covers launcher crashes instead.
     */
    CRASH_KB(
        "crash-kb",
        Tr("Crash knowledge base", "Base de conocimiento de fallos"),
        Tr(
            "Warns before you install a combination that crashed for others and suggests fixes that worked. Sharing what fixed your crash is a separate opt-in.",
            "Avisa antes de instalar una combinación que falló a otros y sugiere arreglos que funcionaron. Compartir lo que arregló tu fallo es una opción aparte.",
        ),
    ),
    /**
     * In BETA. The examples in parentheses are problems of local servers, which links this entry
     * to LOCAL_SERVER only through the text.
     */
    AI_SERVER_LOGS(
        "ai-server-logs",
        Tr("Server log analyzer", "Analizador de registros del servidor"),
        Tr(
            "Finds the cause of a local server's problems in its log (crash, port in use, missing EULA, Java version) and offers fixes.",
            "Encuentra la causa de los problemas de un servidor local en su registro (fallo, puerto en uso, EULA, versión de Java) y ofrece arreglos.",
        ),
    ),
    /**
     * In BETA. This is the last AI_ constant in declaration order. The AI_ entries are not
     * contiguous, since CRASH_KB sits between AI_INSTANCE_CHANGES and AI_SERVER_LOGS.
     */
    AI_CONFIG_EXPLAIN(
        "ai-config-explain",
        Tr("Explain this config", "Explicar esta configuración"),
        Tr(
            "Ask Enzica what the settings of a mod's config file do, with the safe range for each.",
            "Pregunta a Enzica qué hace cada ajuste del archivo de configuración de un mod, con el rango seguro.",
        ),
    ),
    /**
     * Not in BETA. The quotation marks around "works on" are escaped so they stay inside the
     * Kotlin string. The text says rating needs an account, while viewing does not.
     */
    COMMUNITY_RATINGS(
        "community-ratings",
        Tr("Community ratings", "Valoraciones de la comunidad"),
        Tr(
            "See and give star ratings, \"works on\" versions and short tips on Modrinth and CurseForge project pages (rating needs an Allavel account).",
            "Mira y da valoraciones con estrellas, versiones en las que funciona y consejos breves en las páginas de proyectos de Modrinth y CurseForge (valorar requiere una cuenta de Allavel).",
        ),
    ),
    /**
     * Not in BETA. Each language quotes the row name in its own wording, using escaped quotes.
     */
    SERVER_RECOMMENDATIONS(
        "server-recommendations",
        Tr("Recommended servers", "Servidores recomendados"),
        Tr(
            "A \"Recommended for you\" row in Servers, ranked on this computer from your instances, versions and language.",
            "Una fila \"Recomendados para ti\" en Servidores, ordenada en este ordenador según tus instancias, versiones e idioma.",
        ),
    ),
    /**
     * Not in BETA. Of the three entries that put content on Home, two are outside BETA: this one
     * and QUICK_PLAY_WORLDS.
     */
    ALLAVEL_NEWS(
        "allavel-news",
        Tr("Allavel news", "Noticias de Allavel"),
        Tr(
            "News from Allavel on Home, in your language, with an unread mark.",
            "Noticias de Allavel en Inicio, en tu idioma, con una marca de no leído.",
        ),
    ),
    /**
     * Not in BETA. The text says an account on a mod site must be connected before anything is
     * shown; no field here models that condition.
     */
    MODRINTH_COLLECTIONS(
        "modrinth-collections",
        Tr("Modrinth collections", "Colecciones de Modrinth"),
        Tr(
            "Connect your Modrinth account to see followed projects and collections, and install a whole collection into an instance.",
            "Conecta tu cuenta de Modrinth para ver los proyectos que sigues y tus colecciones, e instala una colección entera en una instancia.",
        ),
    ),
    /**
     * Not in BETA. The key names are written the same in both strings, and "1…9" uses a single
     * ellipsis character. Changing a binding in the text means editing both strings.
     */
    KEYBOARD_SHORTCUTS(
        "keyboard-shortcuts",
        Tr("Keyboard shortcuts and command palette", "Atajos de teclado y paleta de comandos"),
        Tr(
            "Ctrl+K to find anything, Ctrl+N for a new instance, Ctrl+1…9 for sections, F5 to refresh, Esc to go back.",
            "Ctrl+K para buscar cualquier cosa, Ctrl+N para una instancia nueva, Ctrl+1…9 para las secciones, F5 para actualizar, Esc para volver.",
        ),
    ),
    /**
     * Not in BETA. Both option names appear word for word in both strings, so a rename must be
     * made in the English and the Spanish text alike.
     */
    COMMAND_LINE(
        "command-line",
        Tr("Command-line options", "Opciones de línea de comandos"),
        Tr(
            "--list-instances prints your instances; --launch-instance-name starts one by name (for Steam and scripts).",
            "--list-instances muestra tus instancias; --launch-instance-name inicia una por su nombre (para Steam y scripts).",
        ),
    ),
    /**
     * In BETA. The text names three things that can be played from the big-screen mode: instances,
     * recent worlds and servers. The Spanish text names the same three.
     */
    CONTROLLER_MODE(
        "controller-mode",
        Tr("Controller mode", "Modo mando"),
        Tr(
            "A big-screen mode with large tiles for gamepads and the Steam Deck: play instances, recent worlds and servers.",
            "Un modo para pantalla grande con mosaicos grandes para mandos y Steam Deck: juega instancias, mundos recientes y servidores.",
        ),
    ),
    /**
     * In BETA. CLOUD_SYNC lists "game settings profiles", close to this entry's title, among what
     * it syncs; both entries are in BETA.
     */
    GAME_PROFILES(
        "game-profiles",
        Tr("Game settings profiles", "Perfiles de ajustes del juego"),
        Tr(
            "Save keybinds, video, sound and control settings from an instance and apply them to others.",
            "Guarda los controles, el vídeo, el sonido y los ajustes de control de una instancia y aplícalos a otras.",
        ),
    ),
    /**
     * In BETA. Its sync list includes skins from SKINS and profiles from GAME_PROFILES. SKINS is
     * outside BETA, so the features named in this text differ in beta status.
     */
    CLOUD_SYNC(
        "cloud-sync",
        Tr("Cloud sync", "Sincronización en la nube"),
        Tr(
            "Sync your instance list, launcher settings, skins and game settings profiles across PCs with your Allavel account.",
            "Sincroniza tus instancias, ajustes del launcher, skins y perfiles de ajustes entre PCs con tu cuenta de Allavel.",
        ),
    ),
    /**
     * Not in BETA. The four breakdowns, per day, week, instance and server, appear in the same
     * order in the Spanish text.
     */
    PLAYTIME_STATS(
        "playtime-stats",
        Tr("Playtime stats", "Estadísticas de juego"),
        Tr(
            "See playtime per day, week, instance and server.",
            "Mira el tiempo de juego por día, semana, instancia y servidor.",
        ),
    ),
    /**
     * Not in BETA, while the other checks before Play, MALWARE_SCAN and GPU_DRIVER_CHECK, are both
     * in BETA.
     */
    PRE_LAUNCH_CHECK(
        "pre-launch-check",
        Tr("Mod check before playing", "Revisión de mods antes de jugar"),
        Tr(
            "Before Play, find missing dependencies, duplicate or incompatible mods, wrong loader or version, and a too-old Java, with one-click fixes.",
            "Antes de jugar, detecta dependencias que faltan, mods duplicados o incompatibles, loader o versión incorrectos y un Java demasiado antiguo, con arreglos de un clic.",
        ),
    ),
    /**
     * Not in BETA. The ellipsis after the example mod names is a single Unicode character and is
     * written the same in both strings.
     */
    PERFORMANCE_BOOST(
        "performance-boost",
        Tr("One-click performance boost", "Mejora de rendimiento en un clic"),
        Tr(
            "Suggests optimization mods (Sodium, Lithium, FerriteCore…) and memory settings for an instance.",
            "Sugiere mods de optimización (Sodium, Lithium, FerriteCore…) y ajustes de memoria para una instancia.",
        ),
    ),
    /**
     * Not in BETA. The mode name is quoted with escaped quotes, and the Spanish text quotes its
     * own translation. CONFLICT_SEARCH and TRENDING also add to Discover, and both are in BETA.
     */
    UNIFIED_SEARCH(
        "unified-search",
        Tr("Search all sources", "Buscar en todas las fuentes"),
        Tr(
            "An \"All sources\" mode in Discover that searches Modrinth and CurseForge together.",
            "Un modo \"Todas las fuentes\" en Descubrir que busca en Modrinth y CurseForge a la vez.",
        ),
    ),
    /**
     * Not in BETA. The 90% to 150% scale range exists only as text; the Spanish string puts a
     * space before each percent sign. READABLE_TEXT and SYSTEM_MOTION extend this area and are in
     * BETA.
     */
    ACCESSIBILITY(
        "accessibility",
        Tr("Accessibility options", "Opciones de accesibilidad"),
        Tr(
            "High-contrast colours, a UI scale from 90% to 150% and reduced motion.",
            "Colores de alto contraste, una escala de la interfaz del 90 % al 150 % y movimiento reducido.",
        ),
    ),
    /**
     * Not in BETA. NOTIFICATION_INBOX, a BETA entry, also collects updates; the enum keeps the two
     * entries independent.
     */
    UPDATE_NOTIFICATIONS(
        "update-notifications",
        Tr("Update notifications", "Avisos de actualizaciones"),
        Tr(
            "Checks your instances for mod and modpack updates in the background and shows how many are available.",
            "Busca en segundo plano actualizaciones de mods y modpacks de tus instancias y muestra cuántas hay.",
        ),
    ),
    /**
     * In BETA. This entry starts an unbroken run of 54 BETA constants that ends at RELAY_INSIGHTS.
     * INGAME_OVERLAY, PARTIES and VOICE_CHAT all mention opened worlds in their texts.
     */
    OPEN_WORLD(
        "open-world",
        Tr("Open world to friends", "Abrir el mundo a amigos"),
        Tr(
            "Open your singleplayer world to friends over the internet from the Allavel Client pause menu, through the Allavel tunnel (no port forwarding).",
            "Abre tu mundo de un jugador a tus amigos por internet desde el menú de pausa de Allavel Client, a través del túnel de Allavel (sin abrir puertos).",
        ),
    ),
    /**
     * In BETA, even though the FRIENDS entry that its description says it needs is not. The
     * requirement is written in the text, with "Friends" and "Amigos" matching that entry's
     * titles, and nothing else here enforces it.
     */
    INGAME_OVERLAY(
        "ingame-overlay",
        Tr("In-game Allavel overlay", "Panel de Allavel en el juego"),
        Tr(
            "An Allavel Client screen in game with your friends, invites to your opened world and joining a friend's world (needs Friends).",
            "Una pantalla de Allavel Client en el juego con tus amigos, invitaciones a tu mundo abierto y unirte al mundo de un amigo (necesita Amigos).",
        ),
    ),
    /**
     * In BETA. The text says the backups appear in the Worlds tab, which belongs to WORLDS, an
     * entry outside BETA. The quoted button label uses escaped quotes in both languages.
     */
    CLIENT_BACKUPS(
        "client-backups",
        Tr("Back up worlds from the game", "Copias de mundos desde el juego"),
        Tr(
            "\"Back up world now\" in the Allavel Client: the game saves, the launcher makes the backup (it appears in the Worlds tab).",
            "\"Copiar mundo ahora\" en Allavel Client: el juego guarda y el launcher crea la copia (aparece en la pestaña Mundos).",
        ),
    ),
    /**
     * In BETA. This is the first of five consecutive social constants, FRIEND_JOIN through
     * PROFILE_SHOWCASE, which BETA lists together on one line.
     */
    FRIEND_JOIN(
        "friend-join",
        Tr("Join friends with a matching instance", "Unirte a amigos con una instancia igual"),
        Tr(
            "Joining a friend picks the instance they play, or installs their modpack or shared instance first, then connects. Friends see which modpack you play.",
            "Al unirte a un amigo se elige la instancia con la que juega, o se instala antes su modpack o instancia compartida, y luego se conecta. Tus amigos ven qué modpack juegas.",
        ),
    ),
    /**
     * In BETA. The text names two required features, "Friends" and "the in-game overlay", which
     * match FRIENDS and INGAME_OVERLAY. Only the second is in BETA, and neither link is held in
     * code.
     */
    SHARE_WAYPOINTS(
        "share-waypoints",
        Tr("Share waypoints with friends", "Compartir puntos de ruta con amigos"),
        Tr(
            "Send a waypoint to a friend from the Allavel Client; it appears in their waypoints when they play on the same server (needs Friends and the in-game overlay).",
            "Envía un punto de ruta a un amigo desde Allavel Client; aparece en sus puntos de ruta cuando juega en el mismo servidor (necesita Amigos y el panel en el juego).",
        ),
    ),
    /**
     * In BETA. The text says each member's matching instance starts, the same kind of matching
     * that FRIEND_JOIN describes.
     */
    PARTIES(
        "parties",
        Tr("Parties", "Grupos"),
        Tr(
            "Form a party with friends; when the leader presses Play, everyone's matching instance starts and joins the same server or opened world.",
            "Forma un grupo con amigos; cuando el líder pulsa Jugar, la instancia de cada uno se inicia y entra en el mismo servidor o mundo abierto.",
        ),
    ),
    /**
     * In BETA. The four steps, proposing a time, collecting answers, a reminder and updating a
     * shared instance, appear in the same order in both strings.
     */
    PLAY_SESSIONS(
        "play-sessions",
        Tr("Scheduled play sessions", "Sesiones de juego programadas"),
        Tr(
            "Propose a time to play with friends, collect answers, get a reminder and have a shared instance updated before it starts.",
            "Propón una hora para jugar con amigos, recoge respuestas, recibe un aviso y actualiza una instancia compartida antes de empezar.",
        ),
    ),
    /**
     * In BETA. The text gives each of three items its own switch, but the enum holds one entry for
     * the whole showcase, not one per switch.
     */
    PROFILE_SHOWCASE(
        "profile-showcase",
        Tr("Profile showcase", "Escaparate del perfil"),
        Tr(
            "Show friends your favourite instances, servers played and total playtime on your profile, each behind its own switch.",
            "Muestra a tus amigos tus instancias favoritas, los servidores en los que juegas y tu tiempo total de juego, cada uno con su propio interruptor.",
        ),
    ),
    /**
     * In BETA itself. Its text speaks of beta features being turned on, but the enum links it to
     * nothing beyond its own place in BETA, and that set alone decides which entries count as
     * beta.
     */
    EARLY_ACCESS(
        "early-access",
        Tr("Early access to beta features", "Acceso anticipado a funciones beta"),
        Tr(
            "Let Allavel turn on some beta features for you while they are tested with a share of users. You can still turn each one off.",
            "Deja que Allavel active algunas funciones beta mientras se prueban con una parte de los usuarios. Puedes desactivar cada una igualmente.",
        ),
    ),
    /**
     * In BETA. LOCAL_SERVER, the servers on this computer that these tools apply to, is declared
     * much later and is not in BETA.
     */
    SERVER_ADVANCED(
        "server-advanced",
        Tr("Advanced local server tools", "Herramientas avanzadas de servidores locales"),
        Tr(
            "On servers hosted on this computer: restore, upload and reset worlds, change the server software or version, and scheduled restarts.",
            "En los servidores alojados en este ordenador: restaurar, subir y reiniciar mundos, cambiar el software o la versión del servidor y reinicios programados.",
        ),
    ),
    /**
     * In BETA. The text bases the choice on three inputs: RAM, mod count and loader. HEAP_WATCHER,
     * also in BETA, warns about the same memory limit while the game is playing.
     */
    SMART_MEMORY(
        "smart-memory",
        Tr("Smart memory and JVM tuning", "Memoria y JVM inteligentes"),
        Tr(
            "Picks memory and garbage collector flags from your RAM, mod count and loader, explains the choice and warns when an instance gets too much memory.",
            "Elige la memoria y las opciones del recolector de basura según tu RAM, el número de mods y el loader, explica la elección y avisa si una instancia recibe demasiada memoria.",
        ),
    ),
    /**
     * In BETA. The text names hard links as the way identical files are stored once, and the
     * Spanish string gives the same term in parentheses.
     */
    DEDUPLICATE_FILES(
        "deduplicate-files",
        Tr("Deduplicate game files", "Deduplicar archivos del juego"),
        Tr(
            "Identical mods, resource packs and game jars across instances are stored once (hard links) to save disk space.",
            "Los mods, paquetes de recursos y jars del juego idénticos entre instancias se guardan una sola vez (enlaces duros) para ahorrar espacio.",
        ),
    ),
    /**
     * In BETA. The two examples of background downloads, mod installs and launcher updates, are
     * the same in both strings.
     */
    THROTTLE_WHILE_PLAYING(
        "throttle-while-playing",
        Tr("Quiet downloads while playing", "Descargas discretas mientras juegas"),
        Tr(
            "Background downloads (mod installs, launcher updates) slow down or wait while a game is running, so online play does not lag.",
            "Las descargas en segundo plano (instalaciones de mods, actualizaciones del launcher) se ralentizan o esperan mientras hay un juego abierto, para que el juego en línea no vaya a tirones.",
        ),
    ),
    /**
     * In BETA. The text ties the suggested amount to the next launch, not to the game that is
     * running.
     */
    HEAP_WATCHER(
        "heap-watcher",
        Tr("Memory watcher while playing", "Vigilancia de memoria mientras juegas"),
        Tr(
            "Warns when a game is close to its memory limit and suggests the right amount for the next launch.",
            "Avisa cuando un juego está cerca de su límite de memoria y sugiere la cantidad adecuada para la próxima vez.",
        ),
    ),
    /**
     * In BETA. The text speaks of verified files and of a mirror the user can set; this entry
     * stores neither a mirror address nor any check.
     */
    DOWNLOAD_MIRROR(
        "download-mirror",
        Tr("Download mirror fallback", "Espejo de descargas de respaldo"),
        Tr(
            "When Mojang or a loader's server is slow or fails, verified game files are fetched from the Allavel mirror (or one you set).",
            "Si el servidor de Mojang o de un loader va lento o falla, los archivos del juego verificados se descargan del espejo de Allavel (o del que indiques).",
        ),
    ),
    /**
     * In BETA. Per-mod timing is limited to two loaders, which both strings name in parentheses.
     */
    STARTUP_PROFILER(
        "startup-profiler",
        Tr("Startup profiler", "Perfil del arranque"),
        Tr(
            "After a launch, see how long startup took, its phases, the slowest mods (Forge and NeoForge) and which mod changes made it slower.",
            "Tras iniciar, mira cuánto tardó el arranque, sus fases, los mods más lentos (Forge y NeoForge) y qué cambios de mods lo hicieron más lento.",
        ),
    ),
    /**
     * In BETA. Missing dependencies, one of its three badge causes, are also named by
     * PRE_LAUNCH_CHECK, which is outside BETA.
     */
    HEALTH_BADGES(
        "health-badges",
        Tr("Instance health badges", "Insignias de estado de instancias"),
        Tr(
            "Library tiles show a badge for missing dependencies, known conflicts and low disk space, checked in the background.",
            "Las fichas de la biblioteca muestran una insignia si faltan dependencias, hay conflictos conocidos o queda poco espacio en disco, comprobado en segundo plano.",
        ),
    ),
    /**
     * In BETA. Its id "pre-verify" shares a prefix with PRE_LAUNCH_CHECK's "pre-launch-check", but
     * the two name separate features with different beta status.
     */
    PRE_VERIFY(
        "pre-verify",
        Tr("Get ready on hover", "Preparar al pasar el ratón"),
        Tr(
            "Checks and downloads an instance's game files when you point at it or open it, so Play starts almost at once.",
            "Comprueba y descarga los archivos del juego de una instancia cuando la señalas o la abres, para que Jugar empiece casi al instante.",
        ),
    ),
    /**
     * In BETA. Three entries describe checks before launch: this one, MALWARE_SCAN (in BETA) and
     * PRE_LAUNCH_CHECK (not in BETA).
     */
    GPU_DRIVER_CHECK(
        "gpu-driver-check",
        Tr("Graphics driver check", "Comprobación del controlador gráfico"),
        Tr(
            "Before launch, warns about old or generic display drivers and links your graphics card maker's driver page.",
            "Antes de iniciar, avisa de controladores de pantalla antiguos o genéricos y enlaza la página de controladores del fabricante de tu tarjeta gráfica.",
        ),
    ),
    /**
     * In BETA. The text covers both a world and a server as the last place played, which is
     * broader than QUICK_PLAY_WORLDS, whose text speaks of worlds only.
     */
    CONTINUE_PLAYING(
        "continue-playing",
        Tr("Continue where you left off", "Continuar donde lo dejaste"),
        Tr(
            "The big card on Home remembers the world or server you were last in and Play goes straight back into it.",
            "La tarjeta grande de Inicio recuerda el mundo o el servidor en el que estuviste y Jugar te lleva directamente a él.",
        ),
    ),
    /**
     * In BETA. The version number inside the escaped quotes is part of the example text and is
     * written the same in both strings. The wizard it links to matches VERSION_UPGRADE's title.
     */
    MOD_WATCHES(
        "mod-watches",
        Tr("Watch a mod for a version", "Vigilar un mod para una versión"),
        Tr(
            "\"Tell me when this mod supports 26.4\": the launcher checks every few hours and lets you know, with a link to the upgrade wizard.",
            "\"Avísame cuando este mod funcione en 26.4\": el launcher lo comprueba cada pocas horas y te avisa, con un enlace al asistente de cambio de versión.",
        ),
    ),
    /**
     * In BETA. The id literal keeps the British spelling "organise", so "library-organize" would
     * be a different string.
     */
    LIBRARY_ORGANISE(
        "library-organise",
        Tr("Library colour tags and custom order", "Etiquetas de color y orden propio en la biblioteca"),
        Tr(
            "Colour tags on instances with a tag filter, and a custom order you arrange by dragging cards (or onto a folder).",
            "Etiquetas de color en las instancias con un filtro por etiqueta, y un orden propio que organizas arrastrando las tarjetas (o a una carpeta).",
        ),
    ),
    /**
     * In BETA. The text shows a summary after one update, while PACK_CHANGELOG, also in BETA,
     * writes a changelog between two versions.
     */
    PACK_UPDATE_SUMMARY(
        "pack-update-summary",
        Tr("What changed in a pack update", "Qué cambió al actualizar un pack"),
        Tr(
            "After a modpack or shared instance update, a summary of the mods added, removed and updated, with their changelogs.",
            "Tras actualizar un modpack o una instancia compartida, un resumen de los mods añadidos, quitados y actualizados, con sus cambios.",
        ),
    ),
    /**
     * In BETA. The four kinds of kept item appear in the same order in both strings; "mark all as
     * read" is part of the text, not a separate entry.
     */
    NOTIFICATION_INBOX(
        "notification-inbox",
        Tr("Notification inbox", "Bandeja de avisos"),
        Tr(
            "A bell that keeps finished downloads, updates, friend invites and shared-instance updates, with mark all as read.",
            "Una campana que guarda las descargas terminadas, las actualizaciones, las invitaciones de amigos y las actualizaciones de instancias compartidas, con marcar todo como leído.",
        ),
    ),
    /**
     * In BETA. The text gives two examples of overlapping mods, and the parenthesis says Discover
     * may either mark them or hide them.
     */
    CONFLICT_SEARCH(
        "conflict-search",
        Tr("Conflict-aware search", "Búsqueda que detecta conflictos"),
        Tr(
            "Discover marks (or hides) mods that do the same job as one already in the instance, such as a second minimap or performance core.",
            "Descubrir marca (u oculta) los mods que hacen lo mismo que uno que ya está en la instancia, como un segundo minimapa o motor de rendimiento.",
        ),
    ),
    /**
     * In BETA. The text limits the image to instances installed from two named mod sites.
     */
    MODPACK_ART(
        "modpack-art",
        Tr("Modpack art on instances", "Imagen del modpack en las instancias"),
        Tr(
            "Instances installed from Modrinth or CurseForge use the pack's gallery image as the card and header background.",
            "Las instancias instaladas desde Modrinth o CurseForge usan la imagen de la galería del pack como fondo de la tarjeta y la cabecera.",
        ),
    ),
    /**
     * In BETA. It refers to the upgrade wizard of VERSION_UPGRADE, which is in BETA, and ranks by
     * ratings, which COMMUNITY_RATINGS describes outside BETA.
     */
    MOD_ALTERNATIVES(
        "mod-alternatives",
        Tr("Alternatives for mods not yet updated", "Alternativas para mods aún sin actualizar"),
        Tr(
            "In the upgrade wizard, mods without a build for the new version get similar mods that have one, ranked by ratings and downloads.",
            "En el asistente de cambio de versión, los mods sin versión para la nueva versión muestran mods parecidos que sí la tienen, ordenados por valoraciones y descargas.",
        ),
    ),
    /**
     * In BETA. The three map kinds come from one named site and are listed in the same order in
     * both strings.
     */
    ADVENTURE_MAPS(
        "adventure-maps",
        Tr("Adventure map installer", "Instalador de mapas de aventura"),
        Tr(
            "Browse adventure, parkour and puzzle maps from CurseForge and install them into an instance's worlds.",
            "Explora mapas de aventura, parkour y puzles de CurseForge e instálalos en los mundos de una instancia.",
        ),
    ),
    /**
     * In BETA. The text keeps the text size apart from both the system setting and the interface
     * scale that ACCESSIBILITY describes.
     */
    READABLE_TEXT(
        "readable-text",
        Tr("Readable font and text size", "Fuente legible y tamaño del texto"),
        Tr(
            "A dyslexia-friendly or extra-readable font and a text size of its own, separate from the interface size and the system.",
            "Una fuente pensada para la dislexia o más legible y un tamaño de texto propio, independiente del tamaño de la interfaz y del sistema.",
        ),
    ),
    /**
     * In BETA. The "Reduce motion" option it switches on is the reduced motion that ACCESSIBILITY,
     * outside BETA, describes.
     */
    SYSTEM_MOTION(
        "system-motion",
        Tr("Follow the system's animation setting", "Seguir el ajuste de animaciones del sistema"),
        Tr(
            "Reduce motion turns on by itself when animations are off in Windows, macOS or GNOME.",
            "Reducir movimiento se activa solo cuando las animaciones están desactivadas en Windows, macOS o GNOME.",
        ),
    ),
    /**
     * In BETA. The description contains a web address and a "Settings › Appearance" path written
     * with a single angle-quote character. Both appear in the Spanish text too, with the path
     * translated.
     */
    WEBSITE_STYLE(
        "website-style",
        Tr("Allavel website style", "Estilo del sitio web de Allavel"),
        Tr(
            "The look of www.site.example: its colours, its heading font and rounder corners. Text keeps your system's own font, and light or dark still follows Settings › Appearance.",
            "El aspecto de www.site.example: sus colores, su fuente de títulos y esquinas más redondeadas. El texto mantiene la fuente de tu sistema, y el modo claro u oscuro sigue lo que elijas en Ajustes › Apariencia.",
        ),
    ),
    /**
     * In BETA. The text limits the counts to anonymous data from players who chose to share them,
     * a condition held only in the wording.
     */
    TRENDING(
        "trending",
        Tr("Trending among Allavel players", "Tendencias entre jugadores de Allavel"),
        Tr(
            "A weekly trending row in Discover from anonymous install counts of players who chose to share them.",
            "Una fila semanal de tendencias en Descubrir a partir de recuentos anónimos de instalaciones de los jugadores que decidieron compartirlos.",
        ),
    ),
    /**
     * In BETA. The text covers shader pages and resource pack pages alike and calls the
     * performance cost rough.
     */
    SHADER_COMPARE(
        "shader-compare",
        Tr("Shader before/after slider", "Comparador antes/después de shaders"),
        Tr(
            "Shader and resource pack pages compare two screenshots with a drag slider and show a rough performance cost.",
            "Las páginas de shaders y paquetes de recursos comparan dos capturas con un control deslizante y muestran un coste aproximado de rendimiento.",
        ),
    ),
    /**
     * In BETA. Both strings say suspicious files go to quarantine and nothing is deleted, so the
     * statement reads the same in either language.
     */
    MALWARE_SCAN(
        "malware-scan",
        Tr("Mod malware scan", "Análisis de malware en mods"),
        Tr(
            "Before Play, check mod jars against known-bad files and patterns of mod malware (like fractureiser) and move suspicious ones to quarantine. Nothing is deleted.",
            "Antes de jugar, comprueba los jar de los mods contra archivos maliciosos conocidos y patrones de malware de mods (como fractureiser) y mueve los sospechosos a cuarentena. No se borra nada.",
        ),
    ),
    /**
     * In BETA. The four kinds of hidden data appear in the same order in both strings and apply to
     * both the launcher and the in-game HUD.
     */
    STREAMER_MODE(
        "streamer-mode",
        Tr("Streamer mode", "Modo streamer"),
        Tr(
            "Hide server addresses, coordinates, friend names and messages in the launcher and the Allavel Client HUD while you stream or record.",
            "Oculta direcciones de servidores, coordenadas, nombres de amigos y mensajes en el launcher y en el HUD de Allavel Client mientras transmites o grabas.",
        ),
    ),
    /**
     * In BETA. Besides exact matches, the text flags two cases: files added by hand and files that
     * were modified.
     */
    VERIFIED_SOURCE(
        "verified-source",
        Tr("Verified source badges", "Insignias de origen verificado"),
        Tr(
            "The Content tab shows whether each file matches its Modrinth or CurseForge download exactly, and flags files added by hand or modified.",
            "La pestaña Contenido muestra si cada archivo coincide exactamente con su descarga de Modrinth o CurseForge y marca los añadidos a mano o modificados.",
        ),
    ),
    /**
     * In BETA. The text lists four kinds of data taken out of the zip: tokens, account ids,
     * addresses and the user name.
     */
    SUPPORT_BUNDLE(
        "support-bundle",
        Tr("Support bundle", "Paquete de soporte"),
        Tr(
            "Save logs, system information and an instance's setup as one zip for a support ticket or Discord, with tokens, account ids, addresses and your user name removed.",
            "Guarda los registros, la información del sistema y la configuración de una instancia en un zip para un ticket de soporte o Discord, sin tokens, ids de cuenta, direcciones ni tu nombre de usuario.",
        ),
    ),
    /**
     * In BETA. The id reads "privacy-dashboard" while the title says "Privacy page"; the id
     * follows the constant name, not the title.
     */
    PRIVACY_DASHBOARD(
        "privacy-dashboard",
        Tr("Privacy page", "Página de privacidad"),
        Tr(
            "See, export and delete what the Allavel Launcher service stores about your account: friends, messages, cloud sync and Enzica usage.",
            "Mira, exporta y borra lo que el servicio del Allavel Launcher guarda de tu cuenta: amigos, mensajes, sincronización y uso de Enzica.",
        ),
    ),
    /**
     * In BETA. The text allows reporting from three places but blocking only from the overlay, and
     * the message filters are optional.
     */
    MESSAGE_SAFETY(
        "message-safety",
        Tr("Block, report and message filters", "Bloquear, denunciar y filtros de mensajes"),
        Tr(
            "Report users from the friends list, chats and the in-game overlay, block from the overlay, and optionally hide messages with links or bad language.",
            "Denuncia usuarios desde la lista de amigos, los chats y el panel del juego, bloquea desde el panel y, si quieres, oculta mensajes con enlaces o palabrotas.",
        ),
    ),
    /**
     * In BETA. The constant, the id and both texts use the British spelling "licence", so the id
     * literal is "licence-check".
     */
    LICENCE_CHECK(
        "licence-check",
        Tr("Licence check before export", "Comprobación de licencias al exportar"),
        Tr(
            "Before exporting a pack, flag files whose licence or CurseForge settings do not allow putting them inside the pack.",
            "Antes de exportar un pack, marca los archivos cuya licencia o ajustes de CurseForge no permiten incluirlos dentro del pack.",
        ),
    ),
    /**
     * In BETA. The text limits what is sent to the error type and code location, and only when the
     * user chooses. Unlike CRASH_KB, it concerns crashes of the launcher itself.
     */
    CRASH_REPORTS(
        "crash-reports",
        Tr("Anonymous crash reports", "Informes de fallos anónimos"),
        Tr(
            "Lets you choose to send anonymous launcher crash counts (error type and code location only) so bugs are fixed sooner.",
            "Te deja elegir enviar recuentos anónimos de fallos del launcher (solo el tipo de error y el lugar del código) para que los errores se arreglen antes.",
        ),
    ),
    /**
     * In BETA. The text adds remote sign-out of any listed PC; CLOUD_SYNC and PRIVACY_DASHBOARD
     * also rely on the same kind of account.
     */
    SIGNED_IN_DEVICES(
        "signed-in-devices",
        Tr("Signed-in devices", "Dispositivos con sesión iniciada"),
        Tr(
            "See the PCs signed in to your Allavel account in the launcher and sign any of them out remotely.",
            "Mira los PCs con tu cuenta de Allavel iniciada en el launcher y cierra la sesión de cualquiera de ellos a distancia.",
        ),
    ),
    /**
     * In BETA. The text gives two targets, a server on this computer or a cloud server, and starts
     * from the Worlds tab of WORLDS, which is not in BETA.
     */
    WORLD_TO_SERVER(
        "world-to-server",
        Tr("Turn a world into a server", "Convertir un mundo en servidor"),
        Tr(
            "From an instance's Worlds tab: copy a singleplayer world and the instance's server-side mods into a server on this computer (shared through Allavel Relay) or onto an Allavel Cloud server.",
            "Desde la pestaña Mundos de una instancia: copia un mundo de un jugador y los mods de servidor de la instancia a un servidor en este ordenador (compartido con Allavel Relay) o a un servidor de Allavel Cloud.",
        ),
    ),
    /**
     * In BETA. The text requires the cloud server to be stopped and says the replaced folders are
     * kept on the server.
     */
    CLOUD_PUSH(
        "cloud-push",
        Tr("Push an instance to Allavel Cloud", "Enviar una instancia a Allavel Cloud"),
        Tr(
            "Import an instance's server-side mods and configs into a stopped Allavel Cloud server in one step. The replaced folders are kept on the server.",
            "Importa los mods de servidor y las configuraciones de una instancia en un servidor detenido de Allavel Cloud en un paso. Las carpetas reemplazadas se conservan en el servidor.",
        ),
    ),
    /**
     * In BETA. The account requirement applies only to the local case, stated in parentheses, as
     * in VOICE_CHAT just below.
     */
    BEDROCK_CROSSPLAY(
        "bedrock-crossplay",
        Tr("Bedrock crossplay switch", "Interruptor de juego cruzado con Bedrock"),
        Tr(
            "One switch adds Geyser and Floodgate to a server on this computer (opening a Bedrock port through Allavel Relay, needs an Allavel account) or on Allavel Cloud.",
            "Un interruptor añade Geyser y Floodgate a un servidor de este ordenador (abriendo un puerto de Bedrock en Allavel Relay, requiere una cuenta de Allavel) o de Allavel Cloud.",
        ),
    ),
    /**
     * In BETA. There are three targets: a local server, a cloud server or an instance for open
     * worlds. Only the local ones route through the relay and need an account.
     */
    VOICE_CHAT(
        "voice-chat",
        Tr("Voice chat switch", "Interruptor de chat de voz"),
        Tr(
            "One switch installs Simple Voice Chat on a server on this computer or on Allavel Cloud, or in an instance for open worlds; local ones route its UDP port through Allavel Relay (needs an Allavel account).",
            "Un interruptor instala Simple Voice Chat en un servidor de este ordenador o de Allavel Cloud, o en una instancia para mundos abiertos; en los locales su puerto UDP pasa por Allavel Relay (requiere una cuenta de Allavel).",
        ),
    ),
    /**
     * In BETA. Data moves the opposite way from WORLD_TO_SERVER: from a cloud backup into an
     * instance as a singleplayer world.
     */
    CLOUD_BACKUP_WORLDS(
        "cloud-backup-worlds",
        Tr("Play Cloud backups in singleplayer", "Jugar copias de Cloud en un jugador"),
        Tr(
            "Download an Allavel Cloud server backup and add its world to an instance as a singleplayer world.",
            "Descarga una copia de seguridad de un servidor de Allavel Cloud y añade su mundo a una instancia como mundo de un jugador.",
        ),
    ),
    /**
     * In BETA. The text covers both the whitelist and operators, and limits candidates to friends
     * who share their game profile. FRIENDS, the entry it builds on, is outside BETA.
     */
    FRIENDS_WHITELIST(
        "friends-whitelist",
        Tr("Whitelist from friends", "Lista blanca desde amigos"),
        Tr(
            "Tick friends to add them to a server's whitelist or operators, on this computer and on Allavel Cloud (friends who share their Minecraft profile).",
            "Marca amigos para añadirlos a la lista blanca o a los operadores de un servidor, en este ordenador y en Allavel Cloud (amigos que comparten su perfil de Minecraft).",
        ),
    ),
    /**
     * In BETA. The text makes listing opt-in and limits it to relay and cloud servers; the Spanish
     * string ends with "(opcional)" for the same opt-in.
     */
    SERVER_DIRECTORY(
        "server-directory",
        Tr("Community server directory", "Directorio de servidores de la comunidad"),
        Tr(
            "Browse Allavel Relay and Allavel Cloud servers that their owners listed, with live player counts, and list your own (opt-in).",
            "Explora servidores de Allavel Relay y Allavel Cloud que sus dueños publicaron, con jugadores en directo, y publica el tuyo (opcional).",
        ),
    ),
    /**
     * In BETA. The text covers two sides: offering a pack before joining a server, and advertising
     * the pack of one's own server.
     */
    PACK_ADVERTISE(
        "pack-advertise",
        Tr("Servers that advertise their modpack", "Servidores que anuncian su modpack"),
        Tr(
            "Before joining a server that advertises an Allavel shared instance, offer to install that exact pack; advertise your own server's pack.",
            "Antes de entrar a un servidor que anuncia una instancia compartida de Allavel, ofrece instalar ese pack; anuncia el pack de tu propio servidor.",
        ),
    ),
    /**
     * In BETA. The text measures latency from this computer and from friends, then suggests the
     * fairest region.
     */
    RELAY_REGIONS(
        "relay-regions",
        Tr("Relay region picker", "Selector de región del relay"),
        Tr(
            "A latency map of the Allavel Relay regions from this computer and your friends, with the fairest region suggested.",
            "Un mapa de latencia de las regiones de Allavel Relay desde este ordenador y tus amigos, con la región más justa sugerida.",
        ),
    ),
    /**
     * In BETA. The two-line limit on the server-list message exists only as text, the same in both
     * languages.
     */
    MOTD_DESIGNER(
        "motd-designer",
        Tr("MOTD and icon designer", "Diseñador de MOTD e icono"),
        Tr(
            "A visual editor for the server-list message (two lines, colours, formats, centring) and icon with a live preview, for servers on this computer and on Allavel Cloud.",
            "Un editor visual del mensaje de la lista de servidores (dos líneas, colores, formatos, centrado) y del icono con vista previa, para servidores de este ordenador y de Allavel Cloud.",
        ),
    ),
    /**
     * In BETA. The text names two cloud plans and gives no idle time; this entry stores no
     * duration.
     */
    SERVER_SLEEP(
        "server-sleep",
        Tr("Auto-sleep and wake on join", "Suspensión automática y despertar al entrar"),
        Tr(
            "Servers on this computer (and Free or Flex Allavel Cloud servers) stop when nobody plays for a while and start again when someone joins; meanwhile the server list shows them as sleeping.",
            "Los servidores de este ordenador (y los servidores Free o Flex de Allavel Cloud) se detienen cuando nadie juega durante un rato y vuelven a arrancar cuando alguien entra; mientras tanto aparecen como en reposo en la lista.",
        ),
    ),
    /**
     * In BETA. This is the last name on its line of BETA and the end of the run of BETA constants
     * that starts at OPEN_WORLD. The "free on every plan" statement exists only in the wording.
     */
    RELAY_INSIGHTS(
        "relay-insights",
        Tr("Relay connection insights", "Información de conexiones del relay"),
        Tr(
            "A connection log and country breakdown for servers on this computer, with rules that block IPs or countries. Free on every plan.",
            "Un registro de conexiones y un desglose por países para los servidores de este ordenador, con reglas para bloquear IP o países. Gratis en todos los planes.",
        ),
    ),
    /**
     * Not in BETA, and it is the last non-beta constant in declaration order. Every constant after
     * it, RESTORE_POINTS through MODULE_SDK, is in BETA, while many BETA entries above name
     * servers on this computer in their texts.
     */
    LOCAL_SERVER(
        "local-server",
        Tr("Servers on this computer", "Servidores en este ordenador"),
        Tr(
            "Create and run Minecraft servers on this computer from the Hosting section, and share them with friends through Allavel Relay.",
            "Crea y ejecuta servidores de Minecraft en este ordenador desde la sección Hosting y compártelos con amigos a través de Allavel Relay.",
        ),
    ),
    /**
     * In BETA. The text says a copy of mods and configs is kept before three kinds of change, so
     * that one click can roll the change back.
     */
    RESTORE_POINTS(
        "restore-points",
        Tr("Automatic restore points", "Puntos de restauración automáticos"),
        Tr(
            "Before mod installs, updates and version changes, keep a copy of an instance's mods and configs so the change can be rolled back in one click.",
            "Antes de instalar o actualizar mods y de cambiar de versión, guarda una copia de los mods y las configuraciones de la instancia para deshacer el cambio con un clic.",
        ),
    ),
    /**
     * In BETA. The 7-day wait is written as text in both strings, and no number field here holds
     * it, so changing it means editing both.
     */
    UNDO_TRASH(
        "undo-trash",
        Tr("Undo and launcher trash", "Deshacer y papelera del launcher"),
        Tr(
            "Undo right after removing a mod, world or instance, and a Trash page where deleted items wait 7 days before they are cleaned up.",
            "Deshaz justo después de quitar un mod, un mundo o una instancia, y una página Papelera donde lo eliminado espera 7 días antes de borrarse.",
        ),
    ),
    /**
     * In BETA. Selecting several instances is the shared first step, and the three example actions
     * are the same in both strings.
     */
    BULK_ACTIONS(
        "bulk-actions",
        Tr("Bulk actions across instances", "Acciones en varias instancias"),
        Tr(
            "Select several instances to update mods, change Java or memory, or add the same resource pack in one go.",
            "Selecciona varias instancias para actualizar mods, cambiar Java o la memoria, o añadir el mismo paquete de recursos de una vez.",
        ),
    ),
    /**
     * In BETA. The example set names sit inside escaped quotes; the Spanish text translates the
     * first example and keeps "PvP" as it is.
     */
    MOD_SETS(
        "mod-sets",
        Tr("Mod sets", "Conjuntos de mods"),
        Tr(
            "Save named sets of enabled mods (\"Building\", \"PvP\") in one instance and switch between them on the Content tab.",
            "Guarda conjuntos de mods activados con nombre (\"Construcción\", \"PvP\") en una instancia y cambia entre ellos en la pestaña Contenido.",
        ),
    ),
    /**
     * In BETA. The text says nothing changes until Repair is chosen, and the Spanish string gives
     * that button label as "Reparar".
     */
    INSTANCE_REPAIR(
        "instance-repair",
        Tr("Damaged instance check", "Comprobar instancias dañadas"),
        Tr(
            "Finds damaged instance files (after a crash or power loss) and offers to repair them; nothing is changed until you choose Repair.",
            "Encuentra archivos de instancia dañados (tras un fallo o un corte de luz) y ofrece repararlos; no se cambia nada hasta que eliges Reparar.",
        ),
    ),
    /**
     * In BETA. The id and constant say "portable bundle" while both titles speak of a LAN party;
     * the id follows the constant, not the title.
     */
    PORTABLE_BUNDLE(
        "portable-bundle",
        Tr("LAN-party bundle", "Paquete para LAN party"),
        Tr(
            "Export an instance with its game files, libraries, assets and Java into one folder (a USB stick) and import it on another PC without downloading.",
            "Exporta una instancia con sus archivos del juego, bibliotecas, recursos y Java en una carpeta (un USB) e impórtala en otro PC sin descargar nada.",
        ),
    ),
    /**
     * In BETA. The text compares exactly two instances on four aspects each, with copy buttons in
     * both directions.
     */
    COMPARE_INSTANCES(
        "compare-instances",
        Tr("Compare instances", "Comparar instancias"),
        Tr(
            "A side-by-side view of two instances' mods, versions, configs and launch settings, with buttons to copy to the other.",
            "Una vista lado a lado de los mods, versiones, configuraciones y ajustes de inicio de dos instancias, con botones para copiar a la otra.",
        ),
    ),
    /**
     * In BETA. The text says the switch is per instance and that turning it off undoes it; the
     * three kinds of heavy mod appear alike in both strings.
     */
    LITE_MODE(
        "lite-mode",
        Tr("Lite mode", "Modo ligero"),
        Tr(
            "One switch per instance that turns off optional heavy mods (shaders, particles, ambience) and lowers video settings for slower PCs; turning it off undoes it.",
            "Un interruptor por instancia que desactiva mods pesados opcionales (shaders, partículas, ambiente) y baja los ajustes de vídeo para PCs lentos; al apagarlo se deshace.",
        ),
    ),
    /**
     * In BETA, although both entries its text says it needs, INSTANCE_EXPORT and SERVER_PACKS, are
     * outside BETA. Their titles appear word for word here in both languages, so renaming either
     * title means editing this text too.
     */
    PACK_SIDES(
        "pack-sides",
        Tr("Client and server packs from one instance", "Packs de cliente y servidor desde una instancia"),
        Tr(
            "Mark each mod as client, server or both once, then build the client pack and the server pack together with one version number (needs Export instances and Server packs).",
            "Marca una vez cada mod como de cliente, de servidor o de ambos y crea el pack de cliente y el de servidor juntos con un mismo número de versión (necesita Exportar instancias y Packs de servidor).",
        ),
    ),
    /**
     * In BETA. It writes Markdown between two versions, while PACK_UPDATE_SUMMARY shows a summary
     * after a single update.
     */
    PACK_CHANGELOG(
        "pack-changelog",
        Tr("Pack changelogs", "Registros de cambios de packs"),
        Tr(
            "Write a Markdown changelog of the mods added, removed and updated between two versions of a pack or shared instance.",
            "Escribe un registro de cambios en Markdown con los mods añadidos, quitados y actualizados entre dos versiones de un pack o de una instancia compartida.",
        ),
    ),
    /**
     * In BETA. The "beta versions" of shared instances in its text have nothing to do with the
     * beta property, which only reports whether this entry is in BETA.
     */
    SHARED_BETA_CHANNEL(
        "shared-beta-channel",
        Tr("Beta versions of shared instances", "Versiones beta de instancias compartidas"),
        Tr(
            "Owners publish beta versions that only members who opted in as testers get, then promote them to everyone.",
            "Los propietarios publican versiones beta que solo reciben los miembros que se apuntaron como probadores y después las pasan a todos.",
        ),
    ),
    /**
     * In BETA. Like SAFE_UPDATE_TEST, it test-launches copies only as far as the main menu, but
     * this one does so across several versions and loaders.
     */
    PACK_TEST_MATRIX(
        "pack-test-matrix",
        Tr("Pack test matrix", "Matriz de pruebas del pack"),
        Tr(
            "Test-launch copies of an instance to the main menu on several Minecraft versions and loaders in the background and report pass or fail with logs.",
            "Inicia de prueba copias de una instancia hasta el menú principal en varias versiones de Minecraft y loaders en segundo plano e informa si pasan o fallan, con registros.",
        ),
    ),
    /**
     * In BETA. The text limits play data to members who opt in and calls the ratings aggregated;
     * both conditions exist only in the wording.
     */
    PACK_ANALYTICS(
        "pack-analytics",
        Tr("Pack author analytics", "Estadísticas para autores de packs"),
        Tr(
            "Owners of shared instances see installs, active players, crash rate per version and members' ratings (aggregated; play data only from members who opt in).",
            "Los propietarios de instancias compartidas ven instalaciones, jugadores activos, tasa de fallos por versión y valoraciones de los miembros (agregadas; datos de juego solo de quien lo acepte).",
        ),
    ),
    /**
     * The last constant, with ordinal 123, and it ends with the semicolon that separates the
     * entries from the members below, so a constant added after it must take over that semicolon.
     * It is in BETA and is also the last name written in the set.
     */
    MODULE_SDK(
        "module-sdk",
        Tr("Module templates and hot reload", "Plantillas de módulos y recarga en caliente"),
        Tr(
            "In Developer mode: create a module from a starter template and reload unpacked modules automatically when their files change.",
            "En el modo desarrollador: crea un módulo desde una plantilla y recarga automáticamente los módulos desempaquetados cuando cambian sus archivos.",
        ),
    );

    /** True for the beta-tagged ones. */
    val beta: Boolean get() = this in BETA

    /**
     * Holds the beta set once for all entries instead of a flag on each entry. The set is built
     * after the enum constants exist, so it can name any of them, but reading beta from inside an
     * entry's constructor would run before the set is assigned.
     */
    companion object {
        /**
         * A read-only set naming 86 of the 124 entries; the other 38, such as WORLDS and
         * LOCAL_SERVER, get beta false. setOf keeps the written order when iterating, which is not
         * declaration order: SERVER_PLUGINS is written after CLOUD_SYNC but declared before
         * SHARED_FOLDERS. A repeated name would be dropped silently, and a constant left out is
         * simply non-beta. For example, THEMES.beta is false and MODULE_SDK.beta is true.
         */
        val BETA = setOf(
            MODPACK_UPDATES, SAFE_UPDATE_TEST, VERSION_UPGRADE, CRASH_BISECT, SHARED_FOLDERS, STORAGE_CLEANUP,
            GAME_PROFILES, CLOUD_SYNC, SERVER_PLUGINS, DEDICATED_GPU, CONTROLLER_MODE, AI_CRASH_FIXER,
            AI_MODPACK_BUILDER, OPEN_WORLD, INGAME_OVERLAY, CLIENT_BACKUPS, SERVER_ADVANCED,
            EARLY_ACCESS, AI_FPS_DOCTOR, AI_INSTANCE_CHANGES,
            SMART_MEMORY, DEDUPLICATE_FILES, THROTTLE_WHILE_PLAYING, HEAP_WATCHER, DOWNLOAD_MIRROR,
            STARTUP_PROFILER, HEALTH_BADGES, PRE_VERIFY, GPU_DRIVER_CHECK, CONTINUE_PLAYING,
            MOD_WATCHES, LIBRARY_ORGANISE, PACK_UPDATE_SUMMARY, NOTIFICATION_INBOX,
            CONFLICT_SEARCH, MODPACK_ART, MOD_ALTERNATIVES, ADVENTURE_MAPS,
            READABLE_TEXT, SYSTEM_MOTION, WEBSITE_STYLE, TRENDING, SHADER_COMPARE,
            FRIEND_JOIN, SHARE_WAYPOINTS, PARTIES, PLAY_SESSIONS, PROFILE_SHOWCASE,
            CRASH_KB, AI_SERVER_LOGS, AI_CONFIG_EXPLAIN,
            MALWARE_SCAN, STREAMER_MODE, VERIFIED_SOURCE,
            SUPPORT_BUNDLE, PRIVACY_DASHBOARD, MESSAGE_SAFETY, LICENCE_CHECK, CRASH_REPORTS, SIGNED_IN_DEVICES, WORLD_TO_SERVER,
            CLOUD_PUSH, BEDROCK_CROSSPLAY, VOICE_CHAT, CLOUD_BACKUP_WORLDS, FRIENDS_WHITELIST,
            SERVER_DIRECTORY, PACK_ADVERTISE, RELAY_REGIONS, MOTD_DESIGNER, SERVER_SLEEP, RELAY_INSIGHTS,
            RESTORE_POINTS, UNDO_TRASH, BULK_ACTIONS, MOD_SETS, INSTANCE_REPAIR, PORTABLE_BUNDLE,
            COMPARE_INSTANCES, LITE_MODE, PACK_SIDES, PACK_CHANGELOG, SHARED_BETA_CHANNEL,
            PACK_TEST_MATRIX, PACK_ANALYTICS, MODULE_SDK,
        )
    }
}
