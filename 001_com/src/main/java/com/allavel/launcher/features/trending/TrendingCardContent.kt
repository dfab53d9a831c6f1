/*
 * Draws one trending card as a padded row: the project icon on the left, then the card's title
 * over its install count, each kept to a single line. An instance is built with the card data and
 * project type, then called like a composable function.
 */
package com.allavel.launcher.features.trending

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.features.discover.ui.ProjectIcon
import com.allavel.launcher.i18n.invoke

internal class TrendingCardContent(
    private val card: TrendingCard,
    private val type: ProjectType,
) {
    @Composable operator fun invoke(columnScope: ColumnScope) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProjectIcon(iconUrl = card.iconUrl, size = 40.dp, type = type)
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Long titles are cut to one line ending in an ellipsis, so the card keeps a fixed
                // height.
                Text(
                    text = card.title,
                    style = MaterialTheme.typography.titleSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // TrendingStrings turns the install count into display text; it stays on one line
                // but, unlike the title, is clipped without an ellipsis.
                Text(
                    text = TrendingStrings.installs(card.installs),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}
