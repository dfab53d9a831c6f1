package com.allavel.launcher.features.compare

import com.allavel.launcher.core.AppServices

/**
 * The compare feature, built from the app's shared services.
 */
val AppServices.instanceCompare: InstanceCompare
    get() = feature(InstanceCompare::class) {
        // The lambdas read content and the running set each time they are called.
        InstanceCompare(
            instances,
            { content },
            trash,
            { it in launcher.running.value },
        )
    }
