package com.allavel.launcher.features.worlds.maps

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.allavel.launcher.core.curseforge.CfCategory
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.instances.Instance

/**
 * Filter chips of the maps screen: "all" clears the category, a category chip toggles that
 * category, and with an instance a chip limits results to its Minecraft version.
 */
@Composable
private fun FlowRowScope.MapFilterChips(
    instance: Instance?,
    category: MutableState<Int?>,
    categories: State<List<CfCategory>>,
    onlyVersion: MutableState<Boolean>,
) {
    // Selected exactly when no category id is set.
    FilterChip(
        selected = category.value == null,
        onClick = { category.value = null },
        label = { Text(MapStrings.allCategories()) },
    )
    // Category state holds one id, so at most one category chip is selected; clicking the selected
    // chip again sets null, which reselects "all".
    categories.value.forEach { c ->
        FilterChip(
            selected = category.value == c.id,
            onClick = { category.value = if (category.value == c.id) null else c.id },
            label = { Text(c.name) },
        )
    }
    // Without an instance this chip is hidden, but onlyVersion keeps whatever value it had.
    if (instance != null) {
        FilterChip(
            selected = onlyVersion.value,
            onClick = { onlyVersion.value = !onlyVersion.value },
            label = { Text(MapStrings.onlyFor(instance.minecraftVersion)) },
        )
    }
}
