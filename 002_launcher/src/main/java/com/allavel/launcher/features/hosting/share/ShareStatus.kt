package com.allavel.launcher.features.hosting.share

/** Where a shared server stands, as the share list shows it (ShareStrings.status*). */
enum class ShareStatus { ONLINE, CONNECTING, STOPPED, PAUSED, SERVER_OFFLINE, PROBLEM }
