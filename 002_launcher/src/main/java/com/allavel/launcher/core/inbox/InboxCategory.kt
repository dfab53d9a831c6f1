package com.allavel.launcher.core.inbox

import kotlinx.serialization.Serializable

/**
 * Kategorien der Inbox-Einträge.
 */
@Serializable
enum class InboxCategory {
    /** Ein Download. */
    DOWNLOAD,

    /** Ein Update. */
    UPDATE,

    /** Ein Freundschafts-Ereignis. */
    FRIEND,

    /** Eine geteilte-Instanz-Aktion. */
    SHARED_INSTANCE,

    /** Ein Cloud-Ereignis. */
    CLOUD,

    /** Ein Watchlist-Ereignis. */
    WATCH,

    /** Eine Nachricht des Launchers. */
    LAUNCHER,
}
