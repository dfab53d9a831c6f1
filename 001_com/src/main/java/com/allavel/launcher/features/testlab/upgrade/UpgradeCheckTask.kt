/*
 * Reports one upgrade check into checkState: Running(0, 0) at start, Running(done, total) per
 * progress callback, then Done with the result or Failed with UI text.
 */
package com.allavel.launcher.features.testlab.upgrade

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.testlab.TestLab
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

import java.util.concurrent.CancellationException

/** Runs the upgrade check, reporting progress and the outcome into the check state. */
internal class UpgradeCheckTask(
    private val lab: TestLab,
    private val instance: Instance,
    private val t: String?,
    private val loaderVersion: String,
    private val checkState: MutableState<CheckState>,
) {
    suspend fun execute() {
        checkState.value = CheckState.Running(0, 0)
        val slot = checkState
        try {
            // A null t throws NullPointerException here, after Running(0, 0) is already set, and
            // the Exception catch below reports it as Failed.
            val check =
                lab.upgrade.check(instance, t!!, loaderVersion) { done, total ->
                    slot.value = CheckState.Running(done, total)
                }
            slot.value = CheckState.Done(check)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            slot.value = CheckState.Failed(e.toUiText())
        }
    }
}
