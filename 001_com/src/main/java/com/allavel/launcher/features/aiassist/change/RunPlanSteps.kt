package com.allavel.launcher.features.aiassist.change

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/** Runs every not-yet-successful step in order; stops at the first failure. */
internal suspend fun runPlanSteps(
    plan: ChangePlan,
    busy: MutableState<Boolean>,
    done: SnapshotStateMap<ChangeStep, Result<UiText>>,
    changer: InstanceChanger,
    instance: Instance,
    services: AppServices,
) {
    setBusy(busy, true)
    try {
        for (step in plan.steps) {
            // Already-successful steps are skipped, so running the plan again after a failure
            // resumes instead of repeating finished work.
            if (done[step]?.isSuccess == true) continue
            applyStep(done, changer, instance, services, step)
            // Later steps are not attempted once one fails.
            if (done[step]?.isFailure == true) break
        }
    } finally {
        setBusy(busy, false)
    }
}
