package com.allavel.launcher.features.cloudsync

/** What to do with one instance when syncing. */
enum class SyncAction { NOTHING, IN_SYNC, UPLOAD, DOWNLOAD, OFFER, CONFLICT }
