package com.allavel.launcher.features.discover.content

import com.allavel.launcher.i18n.Tr

/** English and Spanish strings of the version choice and its dialogs. */
object ChangeVersionStrings {
    val menuItem = Tr("Change version…", "Cambiar versión…")
    val title = Tr("Change version of %s", "Cambiar la versión de %s")

    // Versions for any Minecraft version and loader.
    val showAll = Tr("Show all versions", "Mostrar todas las versiones")
    /**
     * Format with the Minecraft version first, then the loader; both languages keep this argument
     * order.
     */
    val showAllWarning =
        Tr(
            "Versions for another Minecraft version or loader usually crash the game or do nothing. " +
                "Only pick one if you know it works with Minecraft %s and %s.",
            "Las versiones para otra versión de Minecraft u otro loader suelen cerrar el juego o no hacer nada. " +
                "Elige una solo si sabes que funciona con Minecraft %s y %s.",
        )

    val loading = Tr("Loading versions…", "Cargando versiones…")
    /**
     * Same argument order as showAllWarning: Minecraft version, then loader.
     */
    val noneCompatible =
        Tr(
            "No versions for Minecraft %s with %s. Turn on “Show all versions” to see every version.",
            "No hay versiones para Minecraft %s con %s. Activa «Mostrar todas las versiones» para verlas todas.",
        )

    // Row marks: the installed version, and rows that are not for this instance.
    val installed = Tr("Installed", "Instalada")
    /**
     * Marks a row whose version is not for this instance's Minecraft version or loader.
     */
    val otherGameVersion = Tr("Other Minecraft version or loader", "Otra versión de Minecraft u otro loader")
    val continueLabel = Tr("Continue", "Continuar")
    val changeTo = Tr("Change to %s", "Cambiar a %s")
    val changeToThis = Tr("Change to this version", "Cambiar a esta versión")

    val showChanges = Tr("Show the changelog of %s", "Mostrar los cambios de %s")

    // Downgrade notice, and the offer to lock the chosen version.
    val downgradeNote = Tr("%1\$s is older than the installed %2\$s.", "%1\$s es más antigua que la instalada, %2\$s.")
    val lockOffer =
        Tr(
            "Lock this version so “Update all” and update checks leave it alone",
            "Bloquear esta versión para que «Actualizar todo» y las búsquedas de actualizaciones no la cambien",
        )
    /**
     * Arguments as in showAllWarning: Minecraft version, then loader.
     */
    val incompatibleChosen =
        Tr(
            "This version is not made for Minecraft %s with %s.",
            "Esta versión no está hecha para Minecraft %s con %s.",
        )
    val trashNote =
        Tr(
            "The current file goes to the trash, so you can restore it.",
            "El archivo actual va a la papelera, así que puedes restaurarlo.",
        )
    val sameVersion = Tr("This version is already installed.", "Esta versión ya está instalada.")

    // Feedback (format with: name, version, instance).
    val changing = Tr("Changing %s to %s in %s", "Cambiando %s a %s en %s")
    val changed = Tr("Changed %s to %s in %s", "%s cambiado a %s en %s")
    /**
     * The fourth placeholder is %d, so the dependency count must be an integer, not text.
     */
    val changedWithDeps =
        Tr(
            "Changed %s to %s in %s and installed %d dependencies",
            "%s cambiado a %s en %s y se instalaron %d dependencias",
        )

    // A required dependency is no longer satisfied by what is installed:
    // format with: name, version, instance, dependant, required name, range.
    val changedUnsatisfied =
        Tr(
            "Changed %s to %s in %s, but %s needs %s %s. Change or update it too, or the game may not start.",
            "%s cambiado a %s en %s, pero %s necesita %s %s. Cámbialo o actualízalo también, o puede que el juego no arranque.",
        )
}
