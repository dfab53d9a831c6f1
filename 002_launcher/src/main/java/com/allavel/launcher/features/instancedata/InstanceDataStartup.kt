package com.allavel.launcher.features.instancedata

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.repair.instanceRepair
import com.allavel.launcher.features.restorepoints.restorePoints
import com.allavel.launcher.features.trash.launcherTrash

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.slf4j.LoggerFactory

/**
 * One background pass for the startup duties: launcher-trash auto-purge
 * (always), a restore-point orphan sweep (when restore points are on),
 * a rolling "last good" copy of the instance list (always), and the
 * instance list check (when instance repair is on).
 */
internal object InstanceDataStartup {
  private val log = LoggerFactory.getLogger(InstanceDataStartup::class.java)

  fun start(services: AppServices) {
    // Runs on the IO dispatcher, so start returns at once and the disk work stays off the caller's
    // thread.
    services.scope.launch(Dispatchers.IO) {
      // Settings are read once, so beta toggles changed mid-pass apply only on the next start.
      val settings = services.settings.current
      // Each duty gets its own runCatching, so a failure is logged and the later duties still run.
      runCatching { services.launcherTrash.autoPurge() }
        .onFailure { log.warn("Trash cleanup failed", it) }
      if (settings.isEnabled(BetaFeature.RESTORE_POINTS)) {
        runCatching { services.restorePoints.sweepOrphans() }
          .onFailure { log.warn("Restore point cleanup failed", it) }
      }
      // Runs whether or not instance repair is enabled, and before the list check.
      runCatching { services.instanceRepair.preserve() }
        .onFailure { log.warn("Could not keep the last good instance list", it) }
      if (settings.isEnabled(BetaFeature.INSTANCE_REPAIR)) {
        runCatching { services.instanceRepair.checkList() }
          .onFailure { log.warn("Instance list check failed", it) }
      }
    }
  }
}
