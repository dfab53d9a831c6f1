package com.allavel.launcher.features.aiassist.change

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/** Applies one step while marking the screen busy. */
internal suspend fun runStep(
    step: ChangeStep,
    busy: MutableState<Boolean>,
    done: SnapshotStateMap<ChangeStep, Result<UiText>>,
    changer: InstanceChanger,
    instance: Instance,
    services: AppServices,
) {
    setBusy(busy, true)
    try {
        applyStep(done, changer, instance, services, step)
    } finally {
        // Runs even if applyStep throws or the coroutine is cancelled, so the screen never stays
        // marked busy.
        setBusy(busy, false)
    }
}
