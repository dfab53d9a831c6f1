/*
 * Tracks one source's paged listing state, and its derived flags decide whether another page may
 * be requested.
 */
package com.allavel.launcher.features.servers

import com.allavel.launcher.i18n.UiText

data class SourceFeed(
    val source: ServerSource,
    val items: List<ServerListing> = emptyList(),
    val offset: Int = 0,
    val total: Int? = null,
    val loading: Boolean = false,
    val error: UiText? = null,
) {
    /** No further page can be requested for this source. */
    val exhausted: Boolean get() = total != null && offset >= total

    /**
     * An unknown total never exhausts the feed, but any error stops further paging.
     */
    val hasMore: Boolean get() = !exhausted && error == null
}
