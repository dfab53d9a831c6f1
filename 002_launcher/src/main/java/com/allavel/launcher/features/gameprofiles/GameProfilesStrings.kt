/*
 * Holds the user-facing text for the game settings profiles feature, each entry pairing two
 * translations of the same message. Most values are plain labels; some carry %s and %d
 * placeholders, and both translations of an entry keep them in the same order and number. The
 * category function maps each OptionCategory to one of the category labels declared above it.
 */
package com.allavel.launcher.features.gameprofiles

import com.allavel.launcher.i18n.Tr

/**
 * Cadenas de la función "perfiles de ajustes del juego", en inglés y
 * español.
 */
object GameProfilesStrings {
    /**
     * The manageHint text quotes this label in both languages, so renaming it here also means
     * editing manageHint.
     */
    val menuItem = Tr("Game settings…", "Ajustes del juego…")

    val title = Tr("Game settings profiles", "Perfiles de ajustes del juego")

    /**
     * The single %s is the only placeholder, and it appears in both translations.
     */
    val dialogTitle = Tr("Game settings of %s", "Ajustes del juego de %s")
    val hint = Tr(
        "Keybinds, video, sound and controls from options.txt. Applying keeps this instance's version line, skips settings its Minecraft version does not have and puts the old options.txt in the trash.",
        "Controles, vídeo, sonido y ajustes de control de options.txt. Al aplicar se conserva la línea de versión de esta instancia, se omiten los ajustes que su versión de Minecraft no tiene y el options.txt anterior va a la papelera.",
    )
    val saveTab = Tr("Save as profile", "Guardar como perfil")
    val applyTab = Tr("Apply a profile", "Aplicar un perfil")
    val copyTab = Tr("Copy from instance", "Copiar de otra instancia")
    val profileName = Tr("Profile name", "Nombre del perfil")
    val includeClient =
        Tr(
            "Allavel Client modules and keys (config/enzonicclient.json)",
            "Módulos y teclas de Allavel Client (config/enzonicclient.json)",
        )
    val save = Tr("Save profile", "Guardar perfil")
    val apply = Tr("Apply", "Aplicar")
    val copy = Tr("Copy settings", "Copiar ajustes")
    val noProfiles = Tr("No profiles yet. Save one from an instance first.", "Aún no hay perfiles. Guarda uno desde una instancia primero.")
    val noOtherInstances = Tr("There is no other instance with an options.txt.", "No hay otra instancia con options.txt.")
    val sourceInstance = Tr("Copy from", "Copiar de")
    val noOptions = Tr("%s has no options.txt yet. Start it once first.", "%s aún no tiene options.txt. Inícialo una vez primero.")
    val nothingToSave = Tr("Nothing to save: no option of the chosen groups exists.", "Nada que guardar: no existe ninguna opción de los grupos elegidos.")
    val profileMissing = Tr("This profile no longer exists.", "Este perfil ya no existe.")
    val runningRefused = Tr("Close %s first: the game rewrites options.txt when it exits.", "Cierra %s primero: el juego reescribe options.txt al salir.")
    /**
     * Placeholder order is %s then %d in both translations, so the text argument must come before
     * the number.
     */
    val saved = Tr("Saved profile \"%s\" (%d settings).", "Perfil \"%s\" guardado (%d ajustes).")
    val applied = Tr("Applied to %s: %d settings changed.", "Aplicado a %s: %d ajustes cambiados.")
    /**
     * Takes three values in the order %s, %d, %d; the first number is the changed count and the
     * second the skipped count in both translations.
     */
    val appliedSkipped = Tr(
        "Applied to %s: %d settings changed, %d skipped (not in this Minecraft version or a different format).",
        "Aplicado a %s: %d ajustes cambiados, %d omitidos (no existen en esta versión de Minecraft o tienen otro formato).",
    )
    val createdFile = Tr("Created options.txt for %s with %d settings.", "Se creó options.txt para %s con %d ajustes.")
    val autoApply = Tr("Apply to new instances automatically", "Aplicar a instancias nuevas automáticamente")
    val autoApplyHint = Tr(
        "Used the first time an instance starts (when it has no options.txt yet).",
        "Se usa la primera vez que se inicia una instancia (cuando aún no tiene options.txt).",
    )
    val autoApplyOff = Tr("Off", "Desactivado")
    /**
     * Here the order is reversed, %d before %s, unlike saved and applied; arguments given in their
     * order would not match.
     */
    val savedFrom = Tr("%d settings · from Minecraft %s", "%d ajustes · de Minecraft %s")
    /**
     * Starts with the same " · " separator that savedFrom uses inside its text, and it has no
     * placeholder; the brand name is identical in both translations.
     */
    val withClient = Tr(" · Allavel Client", " · Allavel Client")
    val deleted = Tr("Profile moved to the trash.", "Perfil movido a la papelera.")
    /**
     * The parenthesised words repeat menuItem exactly in each language, ellipsis character
     * included.
     */
    val manageHint = Tr("Save profiles from an instance's menu (Game settings…).", "Guarda perfiles desde el menú de una instancia (Ajustes del juego…).")
    val categoryKeybinds = Tr("Keybinds", "Controles")
    val categoryVideo = Tr("Video", "Vídeo")
    val categorySound = Tr("Sound", "Sonido")
    val categoryControls = Tr("Mouse and controls", "Ratón y control")
    val categoryOther = Tr("Chat, language and accessibility", "Chat, idioma y accesibilidad")
    val categoryInstance = Tr(
        "Instance-specific (last server, resource pack list, tutorial)",
        "Propios de la instancia (último servidor, lista de paquetes de recursos, tutorial)",
    )

    /**
     * This when is the function's return value and has no else branch, so it must cover every
     * OptionCategory value. Adding a value to OptionCategory needs a new branch and label here.
     * For example, OptionCategory.SOUND returns categorySound.
     */
    fun category(c: OptionCategory): Tr = when (c) {
        OptionCategory.KEYBINDS -> categoryKeybinds
        OptionCategory.VIDEO -> categoryVideo
        OptionCategory.SOUND -> categorySound
        OptionCategory.CONTROLS -> categoryControls
        OptionCategory.OTHER -> categoryOther
        OptionCategory.INSTANCE -> categoryInstance
    }
}
