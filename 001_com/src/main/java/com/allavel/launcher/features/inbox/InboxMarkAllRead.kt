package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.inbox.Inbox

/**
 * Has no handling of its own, so any failure from markAllRead reaches the caller.
 */
internal suspend fun markAllReadInbox(inbox: Inbox) {
  inbox.markAllRead()
}
