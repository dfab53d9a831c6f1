package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.inbox.Inbox

/** Runs the "mark all read" action as exactly one [Inbox.markAllRead]. */
internal suspend fun markAllRead(inbox: Inbox) {
    // Delegates exactly once; any exception from markAllRead propagates to the caller unchanged.
    inbox.markAllRead()
}
