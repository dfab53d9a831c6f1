/*
 * Holds the notification center's user-visible text, each value built from English text followed
 * by its Spanish counterpart.
 */
package com.allavel.launcher.features.inbox

import com.allavel.launcher.i18n.Tr

/**
 * User-visible strings of the notification center.
 */
internal object InboxUiStrings {
    val title = Tr("Notifications", "Avisos")
    /**
     * Both texts carry exactly one %d, the unread count, so the same integer argument fits either
     * language.
     */
    val unread = Tr("Notifications, %d unread", "Avisos, %d sin leer")
    val markAllRead = Tr("Mark all as read", "Marcar todo como leído")
    val clear = Tr("Clear", "Borrar")
    val empty = Tr(
        "Nothing new. Finished downloads, updates, invites and shared-instance updates show up here.",
        "Nada nuevo. Aquí aparecen las descargas terminadas, las actualizaciones, las invitaciones y las actualizaciones de instancias compartidas.",
    )
    val remove = Tr("Remove", "Quitar")
}
