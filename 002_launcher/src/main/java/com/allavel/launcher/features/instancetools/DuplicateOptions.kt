package com.allavel.launcher.features.instancetools

/**
 * Duplication options. By default neither the worlds nor the
 * screenshots/logs/crash reports are copied.
 */
data class DuplicateOptions(
    val includeWorlds: Boolean = false,
    val includeScreenshotsAndLogs: Boolean = false,
) {
    /**
     * Recomputed on every read. It is empty when both flags are true.
     */
    val excluded: Set<String>
        get() = buildSet {
            if (!includeWorlds) add("saves")
            if (!includeScreenshotsAndLogs) addAll(listOf("screenshots", "logs", "crash-reports"))
        }
}
