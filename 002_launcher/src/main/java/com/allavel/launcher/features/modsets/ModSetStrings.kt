/*
 * Holds the English and Spanish texts for mod sets and lite mode as Tr pairs, English first.
 * Placeholders appear in the same order in both languages of every pair, so one argument list
 * formats either language. The texts fill in %s with a set name or a list of mod names, and %d
 * with a count.
 */
package com.allavel.launcher.features.modsets

import com.allavel.launcher.features.worlds.WorldsStrings
import com.allavel.launcher.i18n.Tr

/** Textos da função de conjuntos de mods (EN/ES). */
object ModSetStrings {

    // Botão da tela.
    val button = Tr("Mod set", "Conjunto de mods")
    /**
     * Takes the active set's name; button is the wording when there is no name to show.
     */
    val buttonActive = Tr("Mod set: %s", "Conjunto: %s")

    // Menu de opções.
    val saveNew = Tr("Save current mods as a set…",
        "Guardar los mods actuales como conjunto…")
    /**
     * These three take the active set's name. The English texts quote it with curly quotes and the
     * Spanish texts with «», so the name is passed without quotes of its own.
     */
    val updateActive = Tr("Save current mods into “%s”",
        "Guardar los mods actuales en «%s»")
    val renameActive = Tr("Rename “%s”…", "Renombrar «%s»…")
    val deleteActive = Tr("Delete “%s”…", "Eliminar «%s»…")

    // Textos dos diálogos.
    val newTitle = Tr("New mod set", "Nuevo conjunto de mods")
    val renameTitle = Tr("Rename mod set", "Renombrar conjunto de mods")
    val nameLabel = Tr("Set name (for example Building or PvP)",
        "Nombre del conjunto (por ejemplo Construcción o PvP)")
    /**
     * Takes the name of the set to delete; deleteBody tells the person that the mods themselves
     * stay untouched.
     */
    val deleteTitle = Tr("Delete the mod set “%s”?", "¿Eliminar el conjunto de mods «%s»?")
    val deleteBody = Tr(
        "Only the saved choice is deleted; no mod is removed or changed.",
        "Solo se elimina la elección guardada; no se quita ni cambia ningún mod.",
    )
    val noSets = Tr(
        "No sets yet: enable the mods you want, then save them as a set.",
        "Aún no hay conjuntos: activa los mods que quieras y guárdalos como conjunto.",
    )

    // Mensagens curtas.
    val saved = Tr("Saved the mod set “%s” (%d mods on).",
        "Se guardó el conjunto «%s» (%d mods activados).")
    /**
     * Arguments are the set name, the number turned on and the number turned off, in that order;
     * they match ModSetResult.enabled and ModSetResult.disabled. appliedNew adds a fourth count
     * for mods outside the set that were left alone, which matches ModSetResult.unknown.
     */
    val applied = Tr("Switched to “%s”: %d mods turned on, %d turned off.",
        "Cambiado a «%s»: %d mods activados, %d desactivados.")
    val appliedNew = Tr(
        "Switched to “%s”: %d mods turned on, %d turned off. %d mods added since the set was saved were left as they are.",
        "Cambiado a «%s»: %d mods activados, %d desactivados. %d mods añadidos después de guardar el conjunto se dejaron como estaban.",
    )
    val nameMissing = Tr("Give the set a name.", "Ponle un nombre al conjunto.")
    /**
     * nameTaken and missingSet take a set name, and tooMany takes the numeric limit instead.
     */
    val nameTaken = Tr("There is already a set named “%s”.", "Ya hay un conjunto llamado «%s».")
    val missingSet = Tr("The mod set “%s” no longer exists.", "El conjunto de mods «%s» ya no existe.")
    val tooMany = Tr("An instance can have up to %d mod sets.", "Una instancia puede tener hasta %d conjuntos de mods.")
    // Mesmo texto da tela de mundos.
    val closeGameFirst = WorldsStrings.closeGameFirst

    // Modo ligero.
    val liteTitle = Tr("Lite mode", "Modo ligero")
    val liteBody = Tr(
        "For slower PCs: turns off optional heavy mods (shaders, particles, ambient sounds, extra view distance) and lowers video settings. Turn it off to put everything back.",
        "Para PCs lentos: desactiva mods pesados opcionales (shaders, partículas, sonidos de ambiente, distancia de visión extra) y baja los ajustes de vídeo. Apágalo para volver a dejarlo todo como estaba.",
    )
    /**
     * The argument order is the mod count, then those mods' names as one string, then the settings
     * count.
     */
    val liteWill = Tr(
        "Turns off %d mods (%s) and lowers %d settings.",
        "Desactiva %d mods (%s) y baja %d ajustes.",
    )
    val liteNothing = Tr("Nothing to change in this instance right now.",
        "Ahora mismo no hay nada que cambiar en esta instancia.")
    // Nomeia os mods que ficaram ligados porque outros mods precisam deles.
    val liteKept = Tr("Kept because other mods need them: %s",
        "Se mantienen porque otros mods los necesitan: %s")
    /**
     * liteOn and liteOff both take the mod count first and the settings count second.
     */
    val liteOn = Tr("Lite mode is on: %d mods off, %d settings lowered.",
        "El modo ligero está activado: %d mods desactivados, %d ajustes bajados.")
    val liteOff = Tr("Lite mode is off: %d mods back on, %d settings restored.",
        "El modo ligero está desactivado: %d mods reactivados, %d ajustes restaurados.")
    /**
     * Same as liteOff, with a third count for the items the person changed after lite mode was
     * turned on, which are kept.
     */
    val liteOffKept = Tr(
        "Lite mode is off: %d mods back on, %d settings restored, %d you changed since were kept.",
        "El modo ligero está desactivado: %d mods reactivados, %d ajustes restaurados y se mantuvieron %d que cambiaste después.",
    )
}
