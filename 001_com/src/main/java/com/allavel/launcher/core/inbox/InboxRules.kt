package com.allavel.launcher.core.inbox

import com.allavel.launcher.core.net.UrlRules

/** The pure rules of the inbox: what is kept, how local and external items merge, which links open. */
object InboxRules {

    /**
     * [items] plus [item] (an item with the same key replaces the older one), without items older
     * than [Inbox.MAX_AGE_MS] at [now], newest first, at most [Inbox.MAX_ITEMS].
     */
    fun add(items: List<InboxItem>, item: InboxItem, now: Long): List<InboxItem> =
        (listOf(item) + items.filterNot { item.key != null && it.key == item.key })
            .filter { now - it.at <= Inbox.MAX_AGE_MS }
            .sortedByDescending { it.at }
            .take(Inbox.MAX_ITEMS)

    /** Local items and every source's items as one list, newest first. */
    fun merge(
        local: List<InboxItem>,
        external: List<Pair<InboxSource, List<ExternalInboxItem>>>,
    ): List<InboxEntry> {
        val own = local.map {
            InboxEntry(
                key = "local:${it.id}",
                category = it.category,
                title = it.title,
                detail = it.detail,
                at = it.at,
                read = it.read,
                target = it.target,
                localId = it.id,
            )
        }
        val outside = external.flatMap { (source, items) ->
            items.map {
                InboxEntry(
                    key = "${source.id}:${it.id}",
                    category = categoryOf(it.kind),
                    title = it.title,
                    detail = it.body,
                    at = it.at,
                    read = it.read,
                    target = it.link?.takeIf(::safeLink)?.let { url -> InboxTarget.Link(url) },
                    external = source.id to it.id,
                )
            }
        }
        return (own + outside).sortedByDescending { it.at }
    }

    /** The number of entries not read yet. */
    fun unreadEntries(entries: List<InboxEntry>): Int = entries.count { !it.read }

    /** Only an https link with a host opens from the inbox. */
    fun safeLink(url: String): Boolean = UrlRules.isHttpsOnHosts(url) { it.isNotBlank() }

    /** An external item's `kind` names a category (any case); an unknown kind is a launcher message. */
    private fun categoryOf(kind: String): InboxCategory =
        InboxCategory.entries.firstOrNull { it.name.equals(kind, ignoreCase = true) } ?: InboxCategory.LAUNCHER
}
