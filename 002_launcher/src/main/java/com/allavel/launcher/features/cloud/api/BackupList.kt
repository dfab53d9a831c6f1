package com.allavel.launcher.features.cloud.api

/** Backup listing + backup limit. */
data class BackupList(val backups: List<Backup>, val limit: Int)
