package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.allavel.launcher.core.curseforge.CfMod
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/** Item content for the maps list: one [MapCard] per mod; clicking it marks
 *  that mod in [installFor]. */
class MapItemContent(
    private val items: List<CfMod>,
    private val context: FeatureContext,
    private val instance: Instance,
    private val installFor: MutableState<CfMod?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items.
        val m = items[index]
        // Keyed on the mod, so the click lambda is kept across recompositions and rebuilt only
        // when this index holds a different mod.
        MapCard(context, m, instance, remember(m) { { installFor.value = m } })
    }
}
