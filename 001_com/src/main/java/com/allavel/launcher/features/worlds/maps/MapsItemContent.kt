package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * One result row of [MapsScreen]'s list: renders the map at [index] as a [MapCard] whose install
 * action is remembered per map.
 */
class MapsItemContent(
    private val items: List<CfMod>,
    private val context: FeatureContext,
    private val instance: Instance?,
    private val installFor: MutableState<CfMod?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // [index] must lie within [items].
        val mod = items[index]
        // Keyed on the map, so the row keeps one install lambda across recompositions and gets a
        // new one when its index shows another map.
        val onInstall: () -> Unit = remember(mod) {
            { installFor.value = mod }
        }
        MapCard(context, mod, instance, onInstall)
    }
}
