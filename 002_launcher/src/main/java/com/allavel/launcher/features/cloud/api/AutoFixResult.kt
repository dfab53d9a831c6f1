/*
 * Holds one auto-fix outcome; the title, root cause and backup name may be null.
 */
package com.allavel.launcher.features.cloud.api

data class AutoFixResult(
    val fixed: Boolean,
    val title: String?,
    val rootCause: String?,
    val backupName: String?,
    val rebooted: Boolean,
    val requiresPro: Boolean,
)
