package com.allavel.launcher.features.instancedata

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.repair.getInstanceRepair
import com.allavel.launcher.features.restorepoints.getRestorePoints
import com.allavel.launcher.features.trash.getLauncherTrash
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Start-up housekeeping for the instance-data suite: sweeps the Launcher Trash, sweeps orphaned restore points
 * (when enabled), keeps a copy of the last good instance list, and checks the instance list (when enabled).
 * Each step logs its own failure and does not stop the others.
 */
object InstanceDataStartup {
    private val log = LoggerFactory.getLogger("InstanceDataStartup")

    fun start(scope: CoroutineScope, services: AppServices) {
        // The steps run one after another inside the launched coroutine, so start returns without
        // waiting for them.
        scope.launch {
            // Settings are read once, so a flag changed while this runs does not affect these
            // steps.
            val settings = services.settings.current
            runCatching { services.getLauncherTrash().autoPurge() }
                .onFailure { log.warn("Trash cleanup failed", it) }
            if (settings.isEnabled(BetaFeature.RESTORE_POINTS)) {
                runCatching { services.getRestorePoints().sweepOrphans() }
                    .onFailure { log.warn("Restore point cleanup failed", it) }
            }
            // Keep a copy of the last good instance list, then check it.
            runCatching { services.getInstanceRepair().preserve() }
                .onFailure { log.warn("Could not keep the last good instance list", it) }
            // The copy above is kept whether or not INSTANCE_REPAIR is enabled; only the check
            // depends on the flag.
            if (settings.isEnabled(BetaFeature.INSTANCE_REPAIR)) {
                runCatching { services.getInstanceRepair().checkList() }
                    .onFailure { log.warn("Instance list check failed", it) }
            }
        }
    }
}
