package com.allavel.launcher.core.inbox

/**
 * Ein externer Inbox-Eintrag. Anders als die lokale [InboxItem]-Seite trägt er eine `read`-Flag
 * und einen rohen `link`-String statt eines [InboxTarget].
 */
data class ExternalInboxItem(
    val id: String,
    val at: Long,
    val kind: String,
    val title: String,
    val body: String? = null,
    val read: Boolean = false,
    val link: String? = null,
)
