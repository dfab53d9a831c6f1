package com.allavel.launcher.game.launch

import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.LauncherSettings
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.InstanceSettings

/**
 * Gates for [BetaFeature.LAUNCH_OPTIONS]. When the beta is on, [instance] / [global] pass their
 * input through unchanged; when it is off, they return copies with the launch-option fields reset
 * to their empty defaults. The passed objects themselves are never modified.
 */
object LaunchOptionsGate {

    /**
     * The beta flag is read from the global settings, never from the instance; when it is off,
     * per-instance hook overriding is disabled and the Java path and all three commands are
     * cleared.
     */
    fun instance(instance: Instance, global: LauncherSettings): Instance =
        if (global.isEnabled(BetaFeature.LAUNCH_OPTIONS)) instance
        else instance.copy(
            settings = instance.settings.copy(
                overrideHooks = false,
                javaPath = null,
                preLaunchCommand = "",
                wrapperCommand = "",
                postExitCommand = "",
            )
        )

    /**
     * Unlike the instance gate, this also clears jsRuntime and turns hooksEnabled off.
     */
    fun global(global: LauncherSettings): LauncherSettings =
        if (global.isEnabled(BetaFeature.LAUNCH_OPTIONS)) global
        else global.copy(
            javaPath = null,
            jsRuntime = null,
            hooksEnabled = false,
            preLaunchCommand = "",
            wrapperCommand = "",
            postExitCommand = "",
        )
}
