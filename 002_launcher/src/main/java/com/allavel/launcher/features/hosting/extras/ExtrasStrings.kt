/*
 * Holds the fixed user-facing texts for the Extras panel and the operations it starts. Each entry
 * passes Tr an English text followed by a Spanish one. The entries fall into three groups:
 * headings with hints, reasons an action is unavailable, and outcome messages. Several texts carry
 * %s or %d placeholders, so whatever formats them must supply matching arguments, in the same
 * order, for both languages.
 */
package com.allavel.launcher.features.hosting.extras

import com.allavel.launcher.i18n.Tr

/**
 * Strings do painel "Extras" e das operações que ele dispara.
 */
object ExtrasStrings {
    // Cabeçalhos dos blocos do diálogo.
    val crossplayTitle = Tr(
        "Bedrock crossplay",
        "Juego cruzado con Bedrock",
    )
    /**
     * Both language versions end by asking for a server restart, the same instruction that
     * turnedOn repeats, so edits to one should be mirrored in the other.
     */
    val crossplayHint = Tr(
        "Lets Bedrock players (phones, consoles, Windows) join: adds Geyser " +
            "and Floodgate and opens a Bedrock port through Allavel Relay. " +
            "Restart the server to apply.",
        "Permite entrar a jugadores de Bedrock (móviles, consolas, Windows): " +
            "añade Geyser y Floodgate y abre un puerto de Bedrock en Allavel " +
            "Relay. Reinicia el servidor para aplicarlo.",
    )
    /**
     * The single %s takes the address Bedrock players join on; both languages keep exactly one
     * placeholder.
     */
    val crossplayAddress = Tr(
        "Bedrock players join %s",
        "Los jugadores de Bedrock entran en %s",
    )

    /**
     * Heading for the voice block, paired with voiceHint for servers and voiceInstanceHint for
     * instances.
     */
    val voiceTitle = Tr(
        "Voice chat",
        "Chat de voz",
    )
    /**
     * Unlike crossplayHint, this also warns that every player needs the mod, since the server side
     * alone is not enough.
     */
    val voiceHint = Tr(
        "Installs Simple Voice Chat and routes its UDP port through Allavel " +
            "Relay. Every player needs the Simple Voice Chat mod too. Restart " +
            "to apply.",
        "Instala Simple Voice Chat y dirige su puerto UDP por Allavel Relay. " +
            "Cada jugador también necesita el mod Simple Voice Chat. Reinicia " +
            "para aplicarlo.",
    )
    /**
     * Variant of voiceHint worded for worlds opened from an instance, so it drops the restart
     * sentence.
     */
    val voiceInstanceHint = Tr(
        "For worlds you open to friends from this instance: installs Simple " +
            "Voice Chat and routes its UDP port through Allavel Relay. " +
            "Friends need Simple Voice Chat too.",
        "Para los mundos que abres a amigos desde esta instancia: instala " +
            "Simple Voice Chat y dirige su puerto UDP por Allavel Relay. " +
            "Tus amigos también necesitan Simple Voice Chat.",
    )
    /**
     * The %s receives the address that voice traffic passes through.
     */
    val voiceAddress = Tr(
        "Voice chat goes through %s",
        "El chat de voz pasa por %s",
    )

    /**
     * Progress text, ending with an ellipsis in both languages, for the wait while the relay port
     * is opened.
     */
    val waitingForRelay = Tr(
        "Opening the port on Allavel Relay…",
        "Abriendo el puerto en Allavel Relay…",
    )

    /**
     * Names both Bedrock and voice chat as needing an account, matching the two UDP features in
     * this panel.
     */
    val needsAccount = Tr(
        "Sign in to Allavel to open UDP ports through Allavel Relay (Bedrock " +
            "and voice chat need an account; the free plan is enough).",
        "Inicia sesión en Allavel para abrir puertos UDP en Allavel Relay " +
            "(Bedrock y el chat de voz necesitan una cuenta; basta con el plan " +
            "gratuito).",
    )

    /** Ajustes → Alojamento tem um relay próprio salvo: o caminho UDP é do Allavel. */
    val needsAllavelRelay = Tr(
        "This needs Allavel Relay. Clear the self-hosted relay in Settings › " +
            "Hosting to use it.",
        "Esto necesita Allavel Relay. Borra el relay propio en Ajustes › " +
            "Alojamiento para usarlo.",
    )

    // --- Por que o botão está desligado -----------------------------------
    val unsupportedSoftware = Tr(
        "%s can't load plugins or mods. Use Paper, Fabric or NeoForge.",
        "%s no puede cargar plugins ni mods. Usa Paper, Fabric o NeoForge.",
    )
    /**
     * %s takes a server software name, as in unsupportedSoftware.
     */
    val geyserUnsupported = Tr(
        "Geyser doesn't support %s. Use Paper, Fabric or NeoForge for " +
            "Bedrock crossplay.",
        "Geyser no es compatible con %s. Usa Paper, Fabric o NeoForge para " +
            "jugar con Bedrock.",
    )
    /**
     * Here %s is a Minecraft version, not a software name.
     */
    val voiceUnavailable = Tr(
        "Simple Voice Chat has no release for Minecraft %s on this software.",
        "Simple Voice Chat no tiene versión para Minecraft %s con este " +
            "software.",
    )
    /**
     * Has no placeholder; the list of loaders is fixed text in both languages.
     */
    val voiceNeedsLoader = Tr(
        "Voice chat in open worlds needs a Fabric, Quilt, Forge or NeoForge " +
            "instance.",
        "El chat de voz en mundos abiertos necesita una instancia de Fabric, " +
            "Quilt, Forge o NeoForge.",
    )
    /**
     * %s takes a Minecraft version.
     */
    val fabricApiMissing = Tr(
        "Fabric API has no release for Minecraft %s.",
        "Fabric API no tiene versión para Minecraft %s.",
    )

    // --- Resultado ---------------------------------------------------------
    val noFreePort = Tr(
        "No free UDP port between %d and %d on this computer.",
        "No hay ningún puerto UDP libre entre %d y %d en este ordenador.",
    )
    /**
     * Carries the restart instruction, while done is the bare confirmation.
     */
    val turnedOn = Tr(
        "Done. Restart the server to apply.",
        "Hecho. Reinicia el servidor para aplicarlo.",
    )
    /**
     * Short confirmation with no placeholder and no restart instruction.
     */
    val done = Tr("Done", "Hecho")
}
