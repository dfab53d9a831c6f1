package com.allavel.launcher.features.discover.content

import androidx.compose.runtime.MutableState
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/** Rescan launched from a `CoroutineScope.launch { }` block; runs the suspending [rescan]. */
internal suspend fun rescanFromScope(
    content: InstanceContent,
    instance: Instance,
    scanError: MutableState<UiText?>,
) {
    // This only delegates to rescan, the same call rescanFromToolbar makes, so changing rescan
    // changes both.
    rescan(content, instance, scanError)
}
