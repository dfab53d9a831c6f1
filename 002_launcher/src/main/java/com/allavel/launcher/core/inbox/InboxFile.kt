package com.allavel.launcher.core.inbox

import kotlinx.serialization.Serializable

/**
 * Das serialisierte Inbox-Dateiformat, standardmäßig Version 1.
 */
@Serializable
data class InboxFile(
    val version: Int = 1,
    val items: List<InboxItem> = emptyList(),
)
