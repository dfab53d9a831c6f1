/*
 * Supplies Compose pieces for a project detail page: a loading-or-error placeholder, a titled info
 * block, a link icon button, a gallery grid added to a lazy list, and a gallery viewer dialog. The
 * grid and the viewer share one index space. The grid passes each tile's position in the full
 * items list to onOpen, and GalleryViewer takes that same position as index. The viewer keeps no
 * index of its own. It reports moves through onIndex and closing through onDismiss, so the caller
 * holds the current index and recomposes the viewer with it.
 */
package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.BackButton
import com.allavel.launcher.ui.components.CircularProgressIndicator
import com.allavel.launcher.ui.components.EmptyState
import com.allavel.launcher.ui.components.ErrorBanner
import com.allavel.launcher.ui.components.PageWidth
import com.allavel.launcher.ui.components.RemoteImage
import com.allavel.launcher.ui.components.TooltipIconButton
import com.allavel.launcher.ui.components.pageWidth
import com.allavel.launcher.ui.shell.FeatureContext
import com.allavel.launcher.ui.theme.focusRing

/**
 * Shows a back button above either an error banner with retry or a spinner. A null error is the
 * loading state, and a non-null error replaces the spinner with the banner.
 */
@Composable
internal fun ProjectPagePlaceholder(
    context: FeatureContext,
    error: String?,
    onRetry: () -> Unit,
) {
    // Compact windows get 16dp side padding, and all other windows get 28dp.
    val horizontalPadding = if (context.windowSize.isCompact) 16.dp else 28.dp
    Column(
        modifier = Modifier.fillMaxSize().pageWidth(PageWidth.Reading)
            .padding(horizontal = horizontalPadding, vertical = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BackButton(context.navigator)
        if (error != null) {
            ErrorBanner(message = error, onRetry = onRetry)
        } else {
            // The Box fills the space left under the back button, so the spinner sits in the
            // middle of the page rather than right under the button.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Puts a muted label above the caller's content, with a 6dp gap between the label and the content.
 */
@Composable
internal fun InfoSection(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        content()
    }
}

/**
 * Renders nothing when webUrlOrNull rejects the URL, because the early return skips the button
 * entirely. The click opens the value that the check returned, not the raw url argument.
 */
@Composable
internal fun LinkButton(
    icon: ImageVector,
    label: String,
    url: String?,
) {
    val safeUrl = DesktopIntegration.webUrlOrNull(url) ?: return
    TooltipIconButton(icon = icon, contentDescription = label, onClick = { DesktopIntegration.openUrl(safeUrl) })
}

/**
 * Adds one lazy-list item per row of tiles, not per image. Rows have one column in compact mode
 * and two otherwise.
 */
internal fun LazyListScope.galleryItems(
    items: List<GalleryItem>,
    compact: Boolean,
    emptyTitle: String,
    emptyBody: String,
    onOpen: (Int) -> Unit,
) {
    // An empty list yields a single EmptyState item under its own key, and the return stops any
    // row items from being added.
    if (items.isEmpty()) {
        item("gallery-empty") { EmptyState(Icons.Outlined.Image, emptyTitle, emptyBody) }
        return
    }
    val columns = if (compact) 1 else 2
    // Calling withIndex before chunked keeps each image's absolute position, so onOpen gets an
    // index into items and not into the row. For example, five items in two columns become rows
    // [0,1], [2,3] and [4], with keys gallery-0 to gallery-2.
    items.withIndex().chunked(columns).forEachIndexed { rowIndex, row ->
        item("gallery-$rowIndex") {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                row.forEach { (index, image) ->
                    GalleryTile(
                        image = image,
                        modifier = Modifier.weight(1f),
                        onClick = { onOpen(index) },
                    )
                }
                // Fills a short last row with weighted spacers so its tiles keep the same width as
                // full rows. A row of one tile in two columns gets one spacer, which holds the
                // tile at half width.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Draws a clickable card with a 16:9 thumbnail. The text block below the thumbnail appears only
 * when there is text to show.
 */
@Composable
private fun GalleryTile(
    image: GalleryItem,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = modifier.focusRing(MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
    ) {
        RemoteImage(
            url = image.thumbnailUrl,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            shape = RectangleShape,
            placeholder = { ImagePlaceholder() },
        )
        // When both title and description are null or blank, the padded column is left out, so the
        // card does not end with empty padding.
        if (!image.title.isNullOrBlank() || !image.description.isNullOrBlank()) {
            Column(Modifier.padding(12.dp)) {
                image.title?.takeUnless { it.isBlank() }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                image.description?.takeUnless { it.isBlank() }?.let {
                    Text(
                        it,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
private fun ImagePlaceholder() {
    Icon(Icons.Outlined.Image, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Returns without showing a dialog when index is outside items, which includes an empty list.
 * Because of this early return, the modulo arithmetic below never divides by zero.
 */
@Composable
internal fun GalleryViewer(
    items: List<GalleryItem>,
    index: Int,
    onIndex: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val image = items.getOrNull(index) ?: return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.9f),
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank or missing title falls back to a position counter. For example,
                        // index 2 in a list of five shows "3 / 5".
                        Text(
                            image.title?.takeUnless { it.isBlank() } ?: "${index + 1} / ${items.size}",
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        image.description?.takeUnless { it.isBlank() }?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                            )
                        }
                    }
                    TooltipIconButton(Icons.Outlined.Close, CommonStrings.close(), onDismiss)
                }
                Spacer(Modifier.height(12.dp))
                // Adding items.size before % keeps the previous index non-negative, since Kotlin's
                // % takes the sign of the left operand. For example, index 0 of 5 gives (0 - 1 +
                // 5) % 5 = 4. Both arrows are disabled when there is only one image.
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Previous/next wrap around the ends of the gallery.
                    TooltipIconButton(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        DiscoverStrings.previous(),
                        { onIndex((index - 1 + items.size) % items.size) },
                        enabled = items.size > 1,
                    )
                    // The image takes the width left between the two arrows, and ContentScale.Fit
                    // scales it so the whole picture stays visible without cropping.
                    RemoteImage(
                        url = image.fullUrl,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        contentScale = ContentScale.Fit,
                        placeholder = { ImagePlaceholder() },
                    )
                    // Moving forward past the last image wraps to the first, so index 4 of 5 gives
                    // (4 + 1) % 5 = 0.
                    TooltipIconButton(
                        Icons.AutoMirrored.Outlined.ArrowForward,
                        DiscoverStrings.next(),
                        { onIndex((index + 1) % items.size) },
                        enabled = items.size > 1,
                    )
                }
            }
        }
    }
}
