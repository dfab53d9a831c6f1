package com.allavel.launcher.features.compare

import com.allavel.launcher.core.AppServices

val AppServices.instanceCompare: InstanceCompare
    get() = feature(InstanceCompare::class) {
        // root is a lambda, so content is read when called, not here.
        InstanceCompare(
            instances = instances,
            root = { content },
            trash = trash,
            isActive = { id -> id in launcher.running.value },
        )
    }
