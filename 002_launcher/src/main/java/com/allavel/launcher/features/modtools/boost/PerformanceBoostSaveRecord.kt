package com.allavel.launcher.features.modtools.boost

import com.allavel.launcher.instances.Instance

/** Writes the Allavel Performance state of [instance] — failures are logged, never fatal. */
internal fun PerformanceBoost.saveBoostRecord(
    instance: Instance,
    set: AppliedSet,
) {
    try {
        // Catches Throwable, including the invalid-id error from write, so a failed save never
        // reaches the caller.
        services.perfSetState.write(instance.id, set)
    } catch (t: Throwable) {
        PerformanceBoost.log.warn("Could not save the Allavel Performance record of {}", instance.id, t)
    }
}
