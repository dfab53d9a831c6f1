package com.allavel.launcher.features.servers

/** Sort one source's page by the unified key, descending. Null keys sort last. */
internal class ServerFeedOrderPageSortedByDescending(
    private val sort: UnifiedSort,
) : Comparator<ServerListing> {

    override fun compare(a: ServerListing, b: ServerListing): Int {
        val ka = ServerFeed.sortKey(a, sort) ?: Long.MIN_VALUE
        val kb = ServerFeed.sortKey(b, sort) ?: Long.MIN_VALUE
        // A real Long.MIN_VALUE key cannot be told apart from a missing key here.
        return compareValues(kb, ka) // descending
    }
}
