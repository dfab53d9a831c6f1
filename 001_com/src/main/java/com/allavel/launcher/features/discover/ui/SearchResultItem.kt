package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.InstalledIndex
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.core.modrinth.SearchHit
import com.allavel.launcher.features.discover.SearchModel
import com.allavel.launcher.features.discover.languages.languageBadge
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

/** LazyColumn item builder for a single search result card. */
private class SearchResultItem(
    private val items: List<SearchHit>,
    private val context: FeatureContext,
    private val model: SearchModel,
    private val installedIndex: InstalledIndex?,
    private val installPrefix: String,
    private val onOpen: (SearchHit) -> Unit,
    private val onInstall: (SearchHit) -> Unit,
    private val onReinstall: (SearchHit) -> Unit,
    private val badgeInstance: Instance?,
    private val overlapOf: (SearchHit) -> String,
    private val installing: State<Set<String>>,
) {
    @Composable
    fun LazyItemScope.Item(position: Int) {
        // position must be a valid index into items, or this throws.
        val hit = items[position]
        val type = model.query.type
        // Modpacks skip the installed lookup, so their cards never show an installed state.
        val state = if (model.query.type == ProjectType.MODPACK) null
        else installedIndex?.of(ContentProvider.MODRINTH, hit.projectId, hit.slug, hit.title)
        // Installing is matched by installPrefix + projectId. An entry stored under any other key
        // leaves this card looking idle.
        val job = installing.value.contains(installPrefix + hit.projectId)
        // Keyed on the callback and hit, so ProjectCard gets the same lambda across recompositions
        // until either changes.
        val openClick = remember(onOpen, hit) { { onOpen(hit) } }
        val installClick = remember(onInstall, hit) { { onInstall(hit) } }
        val reinstallClick = remember(onReinstall, hit) { { onReinstall(hit) } }
        // Non-null only when scoped to an instance.
        val badgeClick = badgeInstance?.let { driver ->
            remember(context, driver) { { context.openInstance(driver) } }
        }
        val lang = languageBadge(model, hit.projectId)
        val overlap = overlapOf(hit)
        ProjectCard(
            context = context, hit = hit, type = type, installed = state,
            installing = job, onOpen = openClick, onInstall = installClick,
            onReinstall = reinstallClick, onOpenInstance = badgeClick,
            badgeInstanceName = badgeInstance?.name, language = lang,
            overlapHint = overlap,
        )
    }
}
