package com.allavel.launcher.content

/** Coarse release channel for any provider's file/version. */
enum class ReleaseChannel {
    RELEASE, BETA, ALPHA;

    companion object {
        /**
         * Prefer the newest Release; otherwise the newest Beta; otherwise the first item.
         * `newestFirst` must already be sorted newest-first; the caller supplies how to
         * read a channel off a list item.
         */
        fun <T> preferred(newestFirst: List<T>, channel: (T) -> ReleaseChannel): T? {
            // channel may be called twice for the same item.
            newestFirst.firstOrNull { channel(it) == RELEASE }?.let { return it }
            newestFirst.firstOrNull { channel(it) == BETA }?.let { return it }
            // An empty list yields null; an all-Alpha list yields its newest entry.
            return newestFirst.firstOrNull()
        }
    }
}
