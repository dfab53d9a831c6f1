package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.i18n.UiText

/**
 * État du flux. [running] tant qu'aucune issue ([result]) ni erreur ([error]) n'est connue.
 */
data class SafeUpdateState(
    val instanceId: String,
    val title: UiText,
    val phase: SafeUpdatePhase? = null,
    val status: TestLaunchStatus? = null,
    val result: SafeUpdateResult? = null,
    val error: UiText? = null,
) {
    /**
     * Setting either result or error ends the run; phase and status never affect it.
     */
    val running: Boolean get() = result == null && error == null
}
