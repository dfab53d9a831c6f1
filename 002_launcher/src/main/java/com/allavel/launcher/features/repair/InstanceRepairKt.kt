package com.allavel.launcher.features.repair

import com.allavel.launcher.core.AppServices

/** The shared repair engine; an instance counts as running while it is in the launcher's running set. */
val AppServices.instanceRepair: InstanceRepair
    get() = feature(InstanceRepair::class) {
        // The lambda reads the running set on every call, so it reflects the current state rather
        // than the state at creation.
        InstanceRepair(instances, paths, trash, isRunning = { it in launcher.running.value })
    }
