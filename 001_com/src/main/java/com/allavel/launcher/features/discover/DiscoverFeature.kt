package com.allavel.launcher.features.discover

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.collections.CollectionsButton
import com.allavel.launcher.features.discover.modrinth.SearchQuery
import com.allavel.launcher.features.shortcuts.RefreshOnF5
import com.allavel.launcher.features.trending.TrendingRow
import com.allavel.launcher.features.worlds.maps.AdventureMapsButton
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.shell.Feature
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * The Discover section: searches mods, modpacks, resource packs, shaders and data packs,
 * with a Trending row above the results.
 */
object DiscoverFeature : Feature {
    /**
     * Also the key for this tab's cached search model, quick search and the adventure maps button,
     * so changing it starts a fresh model.
     */
    override val id = "discover"
    override val order = 20
    override val title = DiscoverStrings.title
    override val icon: ImageVector = Icons.Outlined.Explore
    override val selectedIcon: ImageVector = Icons.Filled.Explore

    /**
     * The initial query uses MOD, which must stay in this list.
     */
    val types = listOf(
        ProjectType.MOD, ProjectType.MODPACK, ProjectType.RESOURCE_PACK,
        ProjectType.SHADER, ProjectType.DATA_PACK,
    )

    @Composable
    override fun Content(context: FeatureContext) {
        // One search model per tab, kept across visits.
        val model = remember { getDiscover(context.services).searchModel(id) { SearchQuery(type = ProjectType.MOD) } }
        // The switch from SourcedSearch is drawn inside the button row, beside the collections and
        // adventure map buttons.
        SourcedSearch(context, key = id, model = model, types = types) { switch ->
            // F5 re-runs the current query.
            RefreshOnF5(context) { model.update { it } }
            // The Trending row reads model.query.type, so it follows whichever type the search
            // currently has.
            SearchScreen(
                context = context, model = model, types = types,
                heading = DiscoverStrings.title(), subtitle = DiscoverStrings.subtitle(),
                quickKey = id, allowSource = true,
                before = {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        CollectionsButton(context)
                        AdventureMapsButton(context, null, key = id)
                        switch()
                    }
                },
                // The Trending row for the current project type sits above the results.
                topContent = {
                    val trend = model.query.type
                    TrendingRow(context, trend, Modifier.padding(bottom = 10.dp))
                },
            )
        }
    }
}
