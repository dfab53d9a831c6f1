/*
 * Draws one entry of a lazy trending row. Calling the instance with an index picks that card,
 * keeps a click action for it, and wraps TrendingCardContent in a fixed-width Material card with a
 * focus ring.
 */
package com.allavel.launcher.features.trending

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.focusRing

internal class TrendingItemContent(
    private val items: List<TrendingCard>,
    private val context: FeatureContext,
    private val type: ProjectType,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items' bounds, or this throws.
        val card = items[index]
        // The key on context, card and type reuses one action across recompositions and builds a
        // new one only when one of them changes.
        val action = remember(context, card, type) { TrendingCardAction(context, card, type) }
        Card(
            onClick = action,
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
            modifier = Modifier.width(220.dp).focusRing(MaterialTheme.shapes.large),
        ) {
            // The built content is invoked with the Card's column scope as its receiver.
            TrendingCardContent(card, type)(this)
        }
    }
}
