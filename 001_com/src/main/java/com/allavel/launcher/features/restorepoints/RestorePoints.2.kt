package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.core.AppServices

/**
 * Reads the restore-point service from the container, wiring the instance
 * store, trash, rules, running-instance set and a content rescan.
 * Restore points live under `paths.root/restore-points`.
 */
public val AppServices.restorePoints: RestorePoints
    get() = feature(RestorePoints::class) {
        val restorePointsDir = paths.root.resolve("restore-points")

        // isRunning reads launcher.running.value on each call, so it sees the running set at that
        // moment, not at wiring time.
        RestorePoints(
            contentDir = restorePointsDir,
            instances = instances,
            trash = trash,
            rules = { RestorePoints.rules(this) },
            isRunning = { id: String -> id in launcher.running.value },
            rescan = { id ->
                // A failed scan is ignored; the rescan is best effort.
                runCatching { content.scan(id) }
            },
        )
    }
