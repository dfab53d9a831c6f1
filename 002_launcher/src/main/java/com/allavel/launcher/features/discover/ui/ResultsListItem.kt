/*
 * Renders one search result as a project card for a lazy list row, taking the hit at the given
 * position and combining it with install state from the installed index, the shared set of
 * in-progress install keys, per-hit callbacks, an optional instance badge, a language badge and an
 * overlap label.
 */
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

/**
 * One project card in the results list.
 */
internal class ResultsListItem(
    private val items: List<SearchHit>,
    private val context: FeatureContext,
    private val model: SearchModel,
    private val index: InstalledIndex?,
    private val installPrefix: String,
    private val onOpen: (SearchHit) -> Unit,
    private val onInstall: (SearchHit) -> Unit,
    private val onReinstall: (SearchHit) -> Unit,
    private val badgeInstance: Instance?,
    private val overlapOf: (SearchHit) -> String?,
    private val installingDelegate: State<Set<String>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, position: Int) {
        // The position must be within the bounds of items, or the list lookup throws.
        val hit = items[position]
        val type = model.query.type
        // Modpack searches never show an installed state, and a null index also leaves installed
        // as null.
        val installed = if (model.query.type ==
            ProjectType.MODPACK
        ) {
            null
        } else {
            index?.of(
                ContentProvider.MODRINTH,
                hit.projectId,
                hit.slug,
                hit.title,
            )
        }
        // Keys join the prefix and project id, so with prefix "p:" and id "abc" the card shows
        // installing only while "p:abc" is in the set.
        val installing =
            installingDelegate.value.contains(installPrefix + hit.projectId)
        // Each callback is remembered per callback and hit, so the card gets the same lambda
        // across recompositions until either changes; onBadge and badgeLabel are both null when
        // there is no badge instance.
        ProjectCard(
            item = hit,
            context = context,
            type = type,
            installed = installed,
            installing = installing,
            onOpen = remember(onOpen, hit) { { onOpen(hit) } },
            onInstall = remember(onInstall, hit) { { onInstall(hit) } },
            onReinstall = remember(onReinstall, hit) { { onReinstall(hit) } },
            onBadge = badgeInstance?.let { remember(context, it) { badgeInstanceAction(context, it) } },
            badgeLabel = badgeInstance?.name,
            language = languageBadge(model, hit.projectId),
            overlap = overlapOf(hit),
        )
    }

}
