/*
 * Renders pill-shaped badges that show which sources list a server, each wrapped in a hover
 * tooltip. SourceBadges drops favourites from a listing's sources and emits one SourceBadge per
 * remaining source, in list order. SourceBadge picks colors and border from the source, and gets
 * its label from sourceName and its glyph from sourceIcon. The Modrinth glyph is a vector built
 * once, on first access, from three stroked paths through strokePath.
 */
package com.allavel.launcher.features.servers.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Leaderboard
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.ServerSource
import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.Tooltip
import com.allavel.launcher.ui.theme.extended

/** Where a server is listed — the value-colored provenance pills. */
@Composable
fun SourceBadge(source: ServerSource, modifier: Modifier = Modifier, iconOnly: Boolean = false) {
    // Only MODRINTH gets the filled accent pair; ANYSERVER and FAVORITE fall to the else branch, a
    // transparent container with onSurfaceVariant content.
    val (container, content) = when (source) {
        ServerSource.MODRINTH -> MaterialTheme.extended.accentContainer to MaterialTheme.extended.onAccentContainer
        else -> Color.Transparent to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // sourceName yields a Tr that is invoked here to get the text, so the tooltip and the visible
    // label always show the same string.
    val label = sourceName(source)()
    // Every badge, labeled or not, explains itself on hover.
    Tooltip(ServersStrings.listedOn(label)) {
        Surface(
            modifier = modifier,
            shape = CircleShape,
            color = container,
            contentColor = content,
            // The transparent pills carry a hairline so they read as distinct on cards.
            border = if (source == ServerSource.MODRINTH) null
            else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            // End padding is 7dp when iconOnly, matching the start and keeping the icon centered,
            // and 9dp when a text label follows the icon.
            Row(
                modifier = Modifier.padding(
                    start = 7.dp, end = if (iconOnly) 7.dp else 9.dp, top = 3.dp, bottom = 3.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The content description is null because the tooltip carries the explanation; the
                // tint is passed explicitly so the glyph matches the pill's content color.
                Icon(sourceIcon(source), null, Modifier.size(13.dp), tint = content)
                if (!iconOnly) {
                    Spacer(Modifier.width(5.dp))
                    Text(
                        label,
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/** A badge for every source of the listing except favourites (they aren't a provenance). */
@Composable
fun SourceBadges(listing: ServerListing, iconOnly: Boolean = false) {
    // If a listing's only source is FAVORITE, or it has no sources, nothing is drawn.
    listing.sources.filter { it != ServerSource.FAVORITE }
        .forEach { SourceBadge(it, iconOnly = iconOnly) }
}

/**
 * As an expression without else, this when must cover every ServerSource value, so adding a source
 * fails to compile until it gets a name here and in sourceIcon.
 */
fun sourceName(source: ServerSource): Tr = when (source) {
    ServerSource.MODRINTH -> ServersStrings.sourceModrinth
    ServerSource.ANYSERVER -> ServersStrings.sourceAnyServer
    ServerSource.FAVORITE -> ServersStrings.tabFavorites
}

fun sourceIcon(source: ServerSource): ImageVector = when (source) {
    ServerSource.MODRINTH -> ModrinthMark
    ServerSource.ANYSERVER -> Icons.Outlined.Leaderboard
    ServerSource.FAVORITE -> Icons.Outlined.Star
}

/**
 * The Modrinth glyph (two open rings and a slash) as a stroked mark, built lazily.
 */
val ModrinthMark: ImageVector by lazy {
    // The 24dp size matches the 24-unit viewport, so one path unit draws as one dp.
    ImageVector.Builder("ModrinthMark", 24.dp, 24.dp, 24f, 24f).apply {
        strokePath("M21 12a9 9 0 1 1-3.1-6.8", 2.4f)
        strokePath("M16.4 12a4.4 4.4 0 1 1-1.6-3.4", 2.2f)
        strokePath("M12.5 11.5L20 4", 2.2f)
    }.build()
}

/**
 * Paths are stroked with round caps and never filled; the black stroke is recolored by the Icon
 * tint at draw time.
 */
private fun ImageVector.Builder.strokePath(d: String, width: Float): ImageVector.Builder =
    addPath(
        pathData = addPathNodes(d),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = width,
        strokeLineCap = StrokeCap.Round,
    )
