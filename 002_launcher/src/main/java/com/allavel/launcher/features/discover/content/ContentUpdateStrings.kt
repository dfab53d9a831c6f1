/*
 * Defines the English and Spanish texts for reviewing content updates and locking a file's
 * version. Several are format patterns that callers fill in.
 */
package com.allavel.launcher.features.discover.content

import com.allavel.launcher.i18n.Tr

/** English and Spanish strings of content updates and version locks. */
object ContentUpdateStrings {
    val lockVersion = Tr("Lock version", "Bloquear versión")
    val unlockVersion = Tr("Unlock version", "Desbloquear versión")
    val locked = Tr("Locked", "Bloqueado")
    val lockedHint =
        Tr(
            "Locked: update checks, \"Update all\" and modpack updates leave this file alone.",
            "Bloqueado: las búsquedas de actualizaciones, \"Actualizar todo\" y las actualizaciones del modpack no tocan este archivo.",
        )
    val changes = Tr("Changes", "Cambios")
    /**
     * %d takes the number of items being updated.
     */
    val reviewTitle = Tr("Update %d items", "Actualizar %d elementos")
    val loadingChanges = Tr("Loading changes…", "Cargando cambios…")
    /**
     * %d is the count of versions shown, not of those left out.
     */
    val moreVersions = Tr("Only the %d newest versions are shown.", "Solo se muestran las %d versiones más nuevas.")
    /**
     * The positional %1$s and %2$s keep the "from" value before the arrow in both languages.
     */
    val fromTo = Tr("%1\$s → %2\$s", "%1\$s → %2\$s")
}
