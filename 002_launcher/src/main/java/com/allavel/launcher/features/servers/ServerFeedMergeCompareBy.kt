package com.allavel.launcher.features.servers

/** Orders sources by the sort key of each source's current head listing; a missing key counts as lowest. */
internal class ServerFeedMergeCompareBy(
    private val streams: Map<ServerSource, List<ServerListing>>,
    private val cursor: MutableMap<ServerSource, Int>,
    private val query: BrowseQuery,
) : Comparator<ServerSource> {

    override fun compare(a: ServerSource, b: ServerSource): Int {
        // Each cursor must point inside its stream and every source must have a stream and cursor
        // entry, or these lookups throw. Remove exhausted sources first.
        val headA = streams.getValue(a)[cursor.getValue(a)]
        val headB = streams.getValue(b)[cursor.getValue(b)]
        val keyA = ServerFeed.sortKey(headA, query.sort) ?: Long.MIN_VALUE
        val keyB = ServerFeed.sortKey(headB, query.sort) ?: Long.MIN_VALUE
        return compareValues(keyA, keyB)
    }
}
