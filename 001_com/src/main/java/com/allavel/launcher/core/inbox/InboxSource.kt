package com.allavel.launcher.core.inbox

import kotlinx.coroutines.flow.Flow

/**
 * An outside feed of inbox items (a server's notifications, ...), registered with [Inbox]. Its
 * items are shown beside the local ones and marked read at the source.
 */
interface InboxSource {
    /** Stable id; registering the same id again replaces the source. */
    val id: String

    /** The source's current items, re-emitted whenever they change. */
    val items: Flow<List<ExternalInboxItem>>

    /** Marks the items with these ids read at the source. */
    suspend fun markRead(ids: List<String>)

    /** Marks every item read at the source. */
    suspend fun markAllRead()
}
