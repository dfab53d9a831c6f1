package com.allavel.launcher.features.discover.content

import androidx.compose.runtime.MutableState

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

import kotlinx.coroutines.CoroutineScope

internal class RescanFromToolbar(
    private val hilt: InstanceContent,
    private val i: Instance,
    private val scanError: MutableState<UiText?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Same body as RescanContent. Changing one does not change the other, so keep them in
        // step.
        rescan(hilt, i, scanError)
    }
}
