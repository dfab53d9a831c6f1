package com.allavel.launcher.features.testlab

import com.allavel.launcher.core.tasks.TaskAction
import com.allavel.launcher.core.tasks.TaskDone
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

/**
 * Runs the Safe Update [block] as a shell task. Each reported phase is
 * stored in the [TestLab] Safe-update registry and shown as shell
 * [progress][com.allavel.launcher.core.tasks.TaskProgress]. The terminal
 * [SafeUpdateResult] is stored for the instance and mapped to a
 * [TaskDone][com.allavel.launcher.core.tasks.TaskDone]; all outcomes
 * except an applied update carry an `OpenInstance` action. A failure
 * stores the error for the instance, a cancellation removes its entry.
 */
internal class SafeJobTask(
    private val block: suspend ((SafeUpdatePhase, TestLaunchStatus?) -> Unit) -> SafeUpdateResult,
    private val lab: TestLab,
    private val instance: Instance,
    private val title: UiText,
) {
    suspend operator fun invoke(progress: TaskProgress): TaskDone {
        // Only refreshes an entry that already exists for the instance; with none, the map is left
        // as is, but the shell progress is still reported.
        val reportPhase: (SafeUpdatePhase, TestLaunchStatus?) -> Unit = { phase, status ->
            lab._safeUpdates.update { map ->
                map[instance.id]?.let { map + (instance.id to it.copy(phase = phase, status = status)) } ?: map
            }
            progress.report(null, TestLab.phaseLabel(phase, status))
        }
        return try {
            val result = block(reportPhase)
            // Replaces the whole entry, so the last phase and status are dropped once a result is
            // stored.
            lab._safeUpdates.update { map ->
                map + (instance.id to SafeUpdateState(instance.id, title, result = result))
            }
            val openAction = TaskAction.OpenInstance(instance.id, UiText.of(TestLabStrings.viewDetails))
            when (result) {
                is SafeUpdateResult.Applied -> TaskDone(UiText.of(TestLabStrings.appliedTested, instance.name, result.changed))
                is SafeUpdateResult.Rejected -> TaskDone(UiText.of(TestLabStrings.rejectedNotice, instance.name), openAction)
                is SafeUpdateResult.NotTested -> TaskDone(UiText.of(TestLabStrings.notTested, result.outcome.error.resolve(lab.services.settings.current.language.resolve())), openAction)
                // A conflict carries an open action to the instance.
                is SafeUpdateResult.Conflict -> TaskDone(
                    UiText.of(TestLabStrings.conflict, instance.name, result.paths.joinToString()),
                    openAction,
                )
            }
        } catch (e: CancellationException) {
            // Must come before the Throwable catch, or a cancellation would be stored as an error;
            // rethrowing keeps the cancellation propagating.
            lab._safeUpdates.update { it - instance.id }
            throw e
        } catch (e: Throwable) {
            // The error stays in the registry for the instance while the exception is still
            // rethrown to the shell task.
            lab._safeUpdates.update { map ->
                map + (instance.id to SafeUpdateState(instance.id, title, error = e.toUiText()))
            }
            throw e
        }
    }
}
