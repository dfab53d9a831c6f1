package com.allavel.launcher.features.trending

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.focusRing

/**
 * Implements the item-content function type of LazyListScope.items(count), so an instance can be
 * passed straight in as itemContent.
 */
internal class TrendingRowItem(
    private val items: List<TrendingCard>,
    private val context: FeatureContext,
    private val type: ProjectType,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, so the count given to items() must be items.size.
        val item = items[index]
        Card(
            onClick = { TrendingCardAction(context, item, type) },
            modifier = Modifier
                .width(220.dp)
                .focusRing(MaterialTheme.shapes.large),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) { TrendingRowCardContent(item, type) }
    }
}
