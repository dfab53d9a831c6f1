package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.game.launch.TestLaunchStep
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceClones

/**
 * Safe modpack update: copies the instance to a working clone, applies the modpack content
 * update on the CLONE, launches the copy to verify the update doesn't crash it, and only on
 * success asks the real instance to catch up. A failing update therefore never touches the
 * user's trusted instance.
 *
 * [updateClone] applies the update to the clone. [updateReal] then applies it to the trusted
 * instance and returns the applied count.
 */
class SafeModpackUpdate(
    private val clones: InstanceClones,
    private val step: TestLaunchStep,
    private val isRunning: (String) -> Boolean,
    private val updateClone: suspend (instanceId: String) -> Unit,
    private val updateReal: suspend (instanceId: String) -> Int,
) {

    /**
     * Phases are reported in order CLONING, UPDATING_COPY, TESTING, then APPLYING only after a
     * Reached outcome. Exceptions from updateClone or updateReal propagate.
     */
    suspend fun run(
        instance: Instance,
        onPhase: (SafeUpdatePhase, TestLaunchStatus?) -> Unit,
    ): SafeUpdateResult {
        onPhase(SafeUpdatePhase.CLONING, null)
        // Created before the try, so a failed clone creation leaves nothing to discard.
        val clone = clones.create(instance)
        try {
            onPhase(SafeUpdatePhase.UPDATING_COPY, null)
            updateClone(clone.id)
            onPhase(SafeUpdatePhase.TESTING, null)
            // Each status is forwarded while the phase stays TESTING.
            val outcome = step.test(clone) { onPhase(SafeUpdatePhase.TESTING, it) }
            return when (outcome) {
                // The update couldn't even be tested — we will NOT claim it's unstable.
                is TestOutcome.Failed -> SafeUpdateResult.NotTested(outcome)
                is TestOutcome.Crashed, is TestOutcome.Timeout -> SafeUpdateResult.Rejected(outcome)
                is TestOutcome.Reached -> {
                    onPhase(SafeUpdatePhase.APPLYING, null)
                    // The real instance must not be changed while its game is running.
                    if (isRunning(instance.id)) {
                        // Thrown after the copy passed its test. The finally block still discards
                        // the clone, and the real instance stays unchanged.
                        throw UserFacingException(UiText.of(TestLabStrings.closeGameToApply, instance.name))
                    }
                    // Applied carries updateReal's count together with the outcome of the passing
                    // test.
                    SafeUpdateResult.Applied(updateReal(instance.id), outcome)
                }
            }
        } finally {
            // The clone is discarded whatever the outcome.
            clones.discard(clone.id)
        }
    }
}
