package com.allavel.launcher.features.news

import androidx.compose.runtime.Composable
import com.allavel.launcher.ui.shell.Destination
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Sub-destination that opens a single full-text news article
 * ([NewsPostScreen]).
 *
 * Carries only the post id; the screen resolves the post itself.
 */
class NewsPostDestination(
    val postId: String,
    override val featureId: String = "home",
) : Destination {

    /**
     * The key depends only on postId, so destinations for the same post share one key.
     */
    override val key: String = "allavel-news:$postId"

    @Composable
    override fun Content(context: FeatureContext) {
        NewsPostScreen(context = context, postId = postId)
    }
}
