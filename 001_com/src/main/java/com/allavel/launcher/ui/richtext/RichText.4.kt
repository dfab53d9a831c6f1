package com.allavel.launcher.ui.richtext

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.allavel.launcher.core.net.CachedImage
import com.allavel.launcher.core.net.ImagePolicy
import com.allavel.launcher.ui.components.rememberCachedImage

/** Image policy in scope for Markdown images; `null` means images are not rendered at all. */
private val LocalImagePolicy: ProvidableCompositionLocal<ImagePolicy?> = staticCompositionLocalOf { null }

/**
 * With no allowlist provided, every URL passes.
 */
private val LocalLinkAllowlist: ProvidableCompositionLocal<LinkAllowlist> =
    staticCompositionLocalOf { LinkAllowlist.Unrestricted }

private val LocalLinkOpener: ProvidableCompositionLocal<(String) -> Unit> =
    staticCompositionLocalOf { { openLink(it) } }

// ---- Images ---------------------------------------------------------------------------------

/** Renders a Markdown image through [rememberCachedImage]: nothing is shown without an image
 *  policy in scope or when the allowlist rejects the URL; otherwise the image is width-constrained
 *  to the available width and keeps the decoded bitmap's own proportions. Loading and error
 *  states collapse to nothing. */
@Composable
private fun MarkdownImage(image: MdInline.Image) {
    val policy = LocalImagePolicy.current ?: return
    val allow = LocalLinkAllowlist.current
    val opener = LocalLinkOpener.current
    // Fetch-path guard: disallowed images are never requested or cached, not just hidden at draw time.
    if (!allow.image(image.url)) return
    val state by rememberCachedImage(image.url, policy)
    val density = LocalDensity.current
    BoxWithConstraints {
        // Any state other than Loaded gives no bitmap, so nothing is drawn.
        val bitmap = (state as? CachedImage.Loaded)?.image
        val decodedWidth = bitmap?.width ?: 0
        val decodedHeight = bitmap?.height ?: 0
        if (bitmap != null && decodedWidth > 0) {
            val shape = RoundedCornerShape(10.dp)
            // Bitmaps wider than the available width are shrunk to fill it, and narrower ones keep
            // their natural size instead of being stretched. For example, 800 px at density 2 is
            // 400 dp, so inside 300 dp it fills the width.
            val widthMod =
                if (with(density) {
                        decodedWidth.toDp() > maxWidth
                    }
                ) {
                    Modifier.fillMaxWidth()
                } else {
                    Modifier.width(with(density) {
                        decodedWidth.toDp()
                    })
                }
            Image(
                painter = BitmapPainter(bitmap),
                contentDescription = image.url,
                modifier = Modifier
                    .then(widthMod)
                    .aspectRatio(decodedWidth.toFloat() / decodedHeight.toFloat())
                    .clip(shape)
                    .clickable { if (allow.link(image.url)) opener(image.url) },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/** Flushes the accumulated inline run into the block list as one annotated-string block. */
private fun flush(
    run: ArrayList<MdInline>,
    out: ArrayList<Any>,
    linkColor: Color,
    codeBackground: Color,
    allow: LinkAllowlist,
    opener: (String) -> Unit,
) {
    // An empty run adds no block, so an extra flush is harmless.
    if (run.isNotEmpty()) {
        // The copy keeps the block separate from the run buffer, which is cleared and reused next.
        out += annotate(run.toList(), linkColor, codeBackground, allow, opener)
        run.clear()
    }
}
