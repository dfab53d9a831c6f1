package com.allavel.launcher.features.discover.content

import androidx.compose.runtime.MutableState

import com.allavel.launcher.content.ContentUpdate

internal class ApplyUpdateDone(
    private val updates: List<ContentUpdate>,
    private val u: ContentUpdate,
    private val updateState: MutableState<UpdateState>
) : () -> Unit {
    override fun invoke() {
        // Uses the list captured at construction. For example, [a, b, c] minus b gives Done([a,
        // c]).
        updateState.value = UpdateState.Done(updates - u)
    }
}
