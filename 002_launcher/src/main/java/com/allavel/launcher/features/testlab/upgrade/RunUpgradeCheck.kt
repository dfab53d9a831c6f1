package com.allavel.launcher.features.testlab.upgrade

import androidx.compose.runtime.MutableState
import com.allavel.launcher.features.testlab.TestLab
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException

/**
 * Runs an upgrade check for [instance], streaming part progress into [check] and
 * ending in either a done or a failed state. Cancellation is passed on untouched.
 */
internal suspend fun runUpgradeCheck(
    lab: TestLab,
    instance: Instance,
    t: String,
    loaderVersion: String,
    check: MutableState<CheckState>,
) {
    // Reset first so an earlier Done or Failed state never lingers into a new run.
    check.value = CheckState.Running(0, 0)
    try {
        val result = lab.upgrade.check(instance, t, loaderVersion) { done, total ->
            check.value = CheckState.Running(done, total)
        }
        check.value = CheckState.Done(result)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine stops instead of being shown as a failed check.
        throw e
    } catch (e: Exception) {
        check.value = CheckState.Failed(e.toUiText())
    }
}
