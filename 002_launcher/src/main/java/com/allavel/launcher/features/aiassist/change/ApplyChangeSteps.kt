package com.allavel.launcher.features.aiassist.change

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

import kotlin.Result

/**
 * Applies every not-yet-done [plan] step in order, recording each outcome, and stops at the first failure.
 * Holds [true] [busy] for the run.
 */
internal suspend fun applyChangeSteps(
    plan: ChangePlan,
    done: SnapshotStateMap<ChangeStep, Result<UiText>>,
    busy: MutableState<Boolean>,
    changer: InstanceChanger,
    instance: Instance,
    services: AppServices,
) {
    busy.value = true
    try {
        for (step in plan.steps) {
            // Succeeded steps are skipped, so a rerun resumes at the failed or pending step and
            // retries it.
            if (done[step]?.isSuccess != true) applyStep(done, changer, instance, services, step)
            // No later step runs once one has failed.
            if (done[step]?.isFailure == true) break
        }
    } finally {
        // Reset even if a step throws or is cancelled.
        busy.value = false
    }
}
