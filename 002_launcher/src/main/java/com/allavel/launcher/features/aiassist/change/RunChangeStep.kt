/*
 * Runs one change step through applyStep, passing done so its outcome can be recorded, while busy
 * stays true for the whole call.
 */
package com.allavel.launcher.features.aiassist.change

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

import kotlin.Result

/** Applies a single [step] on its own, holding [true] [busy] for the duration. */
internal suspend fun runChangeStep(
    step: ChangeStep,
    busy: MutableState<Boolean>,
    done: SnapshotStateMap<ChangeStep, Result<UiText>>,
    changer: InstanceChanger,
    instance: Instance,
    services: AppServices,
) {
    busy.value = true
    try {
        // Unlike applyChangeSteps, this skips the check of done, so a step that already succeeded
        // is applied again.
        applyStep(done, changer, instance, services, step)
    } finally {
        // Reset in finally, so busy clears even if applyStep throws or the coroutine is cancelled.
        busy.value = false
    }
}
