package com.allavel.launcher.features.discover.content

import androidx.compose.runtime.MutableState

import com.allavel.launcher.content.ContentUpdate
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.instances.Instance

internal class ApplyUpdate(
    private val hilt: InstanceContent,
    private val instance: Instance,
    private val updates: List<ContentUpdate>,
    private val updateState: MutableState<UpdateState>
) : (ContentUpdate) -> Unit {
    /**
     * Sends a single update. The remaining list comes from the updates captured here, not from
     * current state.
     */
    override fun invoke(u: ContentUpdate) =
        hilt.applyUpdates(instance, listOf(u), ApplyUpdateDone(updates, u, updateState))
}
