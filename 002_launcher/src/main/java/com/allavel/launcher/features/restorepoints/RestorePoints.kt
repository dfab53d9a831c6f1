package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.core.AppServices

/** The launcher's restore points, stored under restore-points in the launcher root.
 *  A failed content scan after a restore is ignored. */
val AppServices.restorePoints: RestorePoints
    get() = feature(RestorePoints::class) {
        // isGameRunning reads launcher.running each time it is called. A failing content scan
        // becomes a failed Result instead of throwing.
        RestorePoints(
            storeDir = paths.root.resolve("restore-points"),
            instances = instances,
            trash = trash,
            rules = { RestorePoints.rules(this) },
            isGameRunning = { it in launcher.running.value },
            scanContent = { id -> runCatching { content.scan(id) } },
        )
    }
