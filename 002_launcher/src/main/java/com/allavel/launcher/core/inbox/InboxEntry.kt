package com.allavel.launcher.core.inbox

/**
 * Das benutzersichtbare Inbox-Modell — ein Eintrag unter seinem `key`.
 *
 * - `key`: stabiler Schlüssel des Eintrags.
 *
 * - `category`: die Kategorie des Eintrags.
 *
 * - `title`/`detail`: Anzeigetexte; `detail` kann null sein.
 *
 * - `at`: Zeitstempel des Eintrags.
 *
 * - `read`: ob der Eintrag gelesen ist.
 *
 * - `target`: das Ziel des Eintrags, oder null.
 *
 * - `localId`: lokale ID des Eintrags, oder null.
 *
 * - `external`: Schlüsselpaar eines externen Eintrags, oder null für lokale Einträge.
 */
data class InboxEntry(
    val key: String,
    val category: InboxCategory,
    val title: String,
    val detail: String?,
    val at: Long,
    val read: Boolean,
    val target: InboxTarget?,
    val localId: String? = null,
    val external: Pair<String, String>? = null,
)
