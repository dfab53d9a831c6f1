package com.allavel.launcher.features.trending

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.curseforge.ui.CfProjectDestination
import com.allavel.launcher.features.discover.ui.ProjectDestination
import com.allavel.launcher.ui.shell.FeatureContext

/** Opens a trending card's project page on the source it comes from. */
internal class TrendingCardAction(
    private val context: FeatureContext,
    private val card: TrendingCard,
    private val type: ProjectType,
) : () -> Unit {
    override fun invoke() {
        if (card.provider == ContentProvider.CURSEFORGE) {
            card.projectId.toIntOrNull()?.let { context.navigator.push(CfProjectDestination(it, type)) }
        } else {
            context.navigator.push(ProjectDestination(card.projectId, type))
        }
    }
}
