/*
 * Runs one instance's safe update and keeps its state in TestLab._safeUpdates under the instance
 * id. Phase callbacks from block pass through updateSafePhase to the map and to the task progress,
 * and the final result is stored and turned into a TaskDone message. Cancellation removes the
 * entry, while any other failure is stored as an error state and rethrown.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

import kotlinx.coroutines.flow.update

internal object TestLabSafeJob2 {
    suspend fun run(progress: TaskProgress, block: suspend (onPhase: (SafeUpdatePhase, TestLaunchStatus?) -> Unit) -> SafeUpdateResult, lab: TestLab, instance: Instance, title: UiText): TaskDone {
        try {
            val result = block(({ phase, status ->
updateSafePhase(lab,progress,instance,phase,status)
}))
            // Overwrites any entry for this instance with a new state that holds only the id,
            // title and result.
            lab._safeUpdates.update { it + (instance.id to SafeUpdateState(instanceId = instance.id, title = title, result = result)) }
            val open = TaskAction.OpenInstance(instance.id,UiText.of(TestLabStrings.viewDetails))
            // Every result except Applied carries the open-instance action; NotTested shows its
            // error resolved in the language from the current settings, and Conflict lists the
            // paths with the default comma separator.
            return when (result) { is SafeUpdateResult.Applied -> TaskDone(UiText.of(TestLabStrings.appliedTested, instance.name, result.changed)); is SafeUpdateResult.Rejected -> TaskDone(UiText.of(TestLabStrings.rejectedNotice, instance.name), open); is SafeUpdateResult.NotTested -> TaskDone(UiText.of(TestLabStrings.notTested, result.outcome.error.resolve(lab.services.settings.current.language.resolve())), open); is SafeUpdateResult.Conflict -> TaskDone(UiText.of(TestLabStrings.conflict, instance.name, result.paths.joinToString()), open) }
        } catch(cancelled: kotlinx.coroutines.CancellationException) { lab._safeUpdates.update { it - instance.id }; throw cancelled } catch (t: Throwable) { lab._safeUpdates.update { it + (instance.id to SafeUpdateState(instanceId = instance.id, title = title, error = t.toUiText())) }; throw t }
    }

    /**
     * Changes the map only when the instance already has an entry, but the phase label is reported
     * to progress either way.
     */
    private fun updateSafePhase(lab: TestLab, progress: TaskProgress, instance: Instance, phase: SafeUpdatePhase, status: TestLaunchStatus?) { lab._safeUpdates.update { map -> map[instance.id]?.let { map + (instance.id to it.copy(phase = phase, status = status)) } ?: map } ; progress.report(null, TestLab.phaseLabel(phase, status)) }
}
