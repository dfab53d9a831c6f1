package com.allavel.launcher.game.client

import com.allavel.launcher.i18n.Tr

/**
 * Every user-visible client string, in English and Spanish.
 */
object ClientStrings {
    /**
     * Both languages use the same text because the product name is not translated.
     */
    val title = Tr("Allavel Client", "Allavel Client")

    /**
     * Each Tr takes the English text first and the Spanish text second, as every entry in this
     * object does.
     */
    val description = Tr(
        "Built-in HUD mods, zoom, fullbright and the Allavel menu (Right Shift). " +
            "Injected at launch; your mods folder is never changed.",
        "Mods de HUD integrados, zoom, brillo máximo y el menú de Allavel " +
            "(Mayús derecha). Se inyecta al iniciar; tu carpeta de mods nunca se modifica.",
    )

    /**
     * Pairs with playWithout; together they label the with-client and without-client launch
     * choices.
     */
    val playWith = Tr("Play with Allavel Client", "Jugar con Allavel Client")

    val playWithout = Tr(
        "Play without client (vanilla experience)",
        "Jugar sin cliente (experiencia vanilla)",
    )

    val playOptions = Tr("Launch options", "Opciones de inicio")

    /**
     * Shares the "Allavel Client:" prefix with off, so only the state word differs between the
     * two.
     */
    val on = Tr("Allavel Client: on", "Allavel Client: activado")

    val off = Tr("Allavel Client: off", "Allavel Client: desactivado")

    /**
     * A one-word label, shorter than title in both languages.
     */
    val chip = Tr("Client", "Cliente")

    /** Mode names ("Allavel Client" / "Without client"). */
    val modeClient = Tr("Allavel Client", "Allavel Client")

    /**
     * Unlike modeClient, this label is translated because it contains no product name.
     */
    val modePlain = Tr("Without client", "Sin cliente")

    /** `%s` = the Minecraft version, then the supported versions. */
    val unsupportedVersion = Tr(
        "The Allavel Client is not available for Minecraft %s. Supported versions: %s.",
        "Allavel Client no está disponible para Minecraft %s. Versiones compatibles: %s.",
    )

    /** `%s` = the loader name. */
    val incompatibleLoader = Tr(
        "The Allavel Client cannot run on %s. " +
            "Use a Vanilla, Fabric, Quilt, NeoForge or Forge instance to play with it.",
        "Allavel Client no puede ejecutarse en %s. Usa una instancia Vanilla, Fabric, Quilt, " +
            "NeoForge o Forge para jugar con él.",
    )

    /** Args: the Minecraft version, the loader name, the versions supported with that loader. */
    val unsupportedVersionOnLoader = Tr(
        "The Allavel Client is not available for Minecraft %1\$s with %2\$s. " +
            "%2\$s versions: %3\$s. A Vanilla or Fabric instance of this version may support it.",
        "Allavel Client no está disponible para Minecraft %1\$s con %2\$s. Versiones con " +
            "%2\$s: %3\$s. Una instancia Vanilla o Fabric de esta versión puede admitirlo.",
    )

    /** `%s` = the loader name, then the Minecraft version. */
    val noModLoader = Tr(
        "No %s version for Minecraft %s could be found. " +
            "Check your internet connection and try again.",
        "No se encontró ninguna versión de %s para Minecraft %s. Comprueba tu conexión a " +
            "internet e inténtalo de nuevo.",
    )

    /** `%s` = the loader name. */
    val officialLauncherLoader = Tr(
        "The official Minecraft Launcher cannot load the Allavel Client on %s (it needs game " +
            "arguments that launcher profiles do not have). Play this instance from the " +
            "Allavel Launcher, or hand it off without the client.",
        "El Minecraft Launcher oficial no puede cargar Allavel Client en %s (necesita argumentos " +
            "del juego que los perfiles del launcher no admiten). Juega esta instancia desde " +
            "Allavel Launcher o pásala sin el cliente.",
    )

    /** `%s` = the Minecraft version. */
    val noFabricLoader = Tr(
        "No compatible Fabric Loader is available for Minecraft %s. " +
            "Connect to the internet once so the launcher can install it.",
        "No hay un Fabric Loader compatible para Minecraft %s. Conéctate a internet una vez " +
            "para que el launcher pueda instalarlo.",
    )
}
