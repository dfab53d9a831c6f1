package com.allavel.launcher.core.inbox

import kotlinx.serialization.Serializable

/** One captured notification/alert. [read] tells whether it has been seen; [target] is where
 *  tapping the message deep-links (null = just a label). */
@Serializable
data class InboxItem(
    val id: String,
    val category: InboxCategory,
    val title: String,
    val detail: String? = null,
    val at: Long,
    val read: Boolean = false,
    val target: InboxTarget? = null,
    /** Optional dedup key identifying a repeating alert. */
    val key: String? = null,
)
