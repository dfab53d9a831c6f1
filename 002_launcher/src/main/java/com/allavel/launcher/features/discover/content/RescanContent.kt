package com.allavel.launcher.features.discover.content

import androidx.compose.runtime.MutableState

import com.allavel.launcher.content.InstanceContent
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance

import kotlinx.coroutines.CoroutineScope

/** riscansiona il contenuto dell'instance dentro una coroutine */
internal class RescanContent(
    private val hilt: InstanceContent,
    private val i: Instance,
    private val scanError: MutableState<UiText?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Shares rescan with RescanFromToolbar, so both entry points write to the same scanError
        // state.
        rescan(hilt, i, scanError)
    }
}
