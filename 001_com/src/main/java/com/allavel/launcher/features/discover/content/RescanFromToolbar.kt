package com.allavel.launcher.features.discover.content

import androidx.compose.runtime.MutableState
import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

/** Rescan launched from a `CoroutineScope.launch { }` block (toolbar). */
internal suspend fun rescanFromToolbar(
    content: InstanceContent,
    instance: Instance,
    scanError: MutableState<UiText?>,
) {
    // This only delegates to rescan, which rescanFromScope also uses; the two differ only by
    // caller.
    rescan(content, instance, scanError)
}
