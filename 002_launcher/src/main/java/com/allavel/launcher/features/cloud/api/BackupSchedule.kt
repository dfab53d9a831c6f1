package com.allavel.launcher.features.cloud.api

/** Scheduled (recurring) backup state: the current cadence, and the available
 *  cadence [options]. */
data class BackupSchedule(val current: String?, val options: List<String>)
