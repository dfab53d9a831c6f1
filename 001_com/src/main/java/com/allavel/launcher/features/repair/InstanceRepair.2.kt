package com.allavel.launcher.features.repair

import com.allavel.launcher.core.AppServices

/**
 * The running check reads the launcher's set on each call, so it stays current.
 */
internal val AppServices.instanceRepair: InstanceRepair
  get() = feature(InstanceRepair::class) {
    InstanceRepair(
      instances = instances,
      paths = paths,
      trash = trash,
      instanceRunning = { id -> id in launcher.running.value },
    )
  }
