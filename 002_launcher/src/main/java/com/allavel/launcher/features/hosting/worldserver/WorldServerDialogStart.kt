package com.allavel.launcher.features.hosting.worldserver

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.cloud.CloudServer
import com.allavel.launcher.instances.Instance

/**
 * Wraps worldServerDialogStart and its arguments as a no-argument callback. The states are passed
 * as objects, so the call reads their values at that moment.
 */
private class WorldServerDialogStart(
    private val services: AppServices,
    private val instance: Instance,
    private val worldFolder: String,
    private val worldName: String,
    private val chosenCloud: CloudServer?,
    private val onDismiss: () -> Unit,
    private val targetState: MutableState<WorldServerTarget>,
    private val memory: Int,
    private val nameState: MutableState<String>,
    private val eulaState: MutableState<Boolean>,
    private val replaceWorldState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        worldServerDialogStart(services, instance, worldFolder, worldName, chosenCloud, onDismiss, targetState, memory, nameState, eulaState, replaceWorldState)
    }
}
