package com.allavel.launcher.ui.richtext

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import com.allavel.launcher.core.net.ImagePolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sources up to this length are parsed synchronously on first composition; longer ones are
 * parsed off the main thread only.
 */
private const val INLINE_PARSE_CHARS = 2_000

/** Image policy the rich text blocks load images with. */
val LocalImagePolicy = staticCompositionLocalOf<ImagePolicy?> { null }

/** Style the rich text blocks render with. */
val LocalRichTextStyle = staticCompositionLocalOf<RichTextStyle?> { RichTextStyle.Document }

/** The link/image allowlist for the duration of a rich text render. */
private val LocalLinkAllowlist = staticCompositionLocalOf { LinkAllowlist.unrestricted }

/** How links inside the rich text open. */
private val LocalLinkOpener = staticCompositionLocalOf<(String) -> Unit> { { } }

/**
 * Renders a markdown string: parses to a remembered block list (off the main thread when it
 * is large or changes) then renders the blocks.
 */
@Composable
fun MarkdownView(
    markdown: String,
    images: ImagePolicy?,
    modifier: Modifier = Modifier,
    style: RichTextStyle? = RichTextStyle.Document,
    allowedLinks: Set<String>? = null,
    allowedImages: Set<String>? = null,
    onOpenLink: ((String) -> Unit)? = null,
) {
    val parse = remember { Markdown::parse }
    val blocks = rememberBlocks(markdown, parse)
    RichBlocks(blocks, images, style, modifier, LinkAllowlist(allowedLinks, allowedImages), onOpenLink)
}

/**
 * Like [MarkdownView] but for authored-HTML sources. Defaults to the
 * [RichTextStyle.Embedded] look.
 */
@Composable
fun HtmlView(
    html: String,
    images: ImagePolicy?,
    modifier: Modifier = Modifier,
    style: RichTextStyle? = RichTextStyle.Embedded,
    allowedLinks: Set<String>? = null,
    allowedImages: Set<String>? = null,
    onOpenLink: ((String) -> Unit)? = null,
) {
    val parse = remember { HtmlBlocks::parse }
    val blocks = rememberBlocks(html, parse)
    RichBlocks(blocks, images, style, modifier, LinkAllowlist(allowedLinks, allowedImages), onOpenLink)
}

/**
 * Parses [source] to blocks. Small sources parse synchronously on first composition; larger
 * ones (and changed sources) are parsed on [Dispatchers.Default], showing the previous blocks
 * or nothing until then.
 */
@Composable
private fun rememberBlocks(source: String, parse: (String) -> List<MdBlock>): List<MdBlock> {
    // Not keyed on source, so earlier blocks stay on screen while a changed source parses. Only
    // short sources are parsed inline here; longer ones start as null and wait for the effect.
    val parsed = remember {
        mutableStateOf<Pair<String, List<MdBlock>>?>(
            if (source.length <= INLINE_PARSE_CHARS) source to parseOrPlain(source, parse) else null
        )
    }
    LaunchedEffect(source) {
        // Skips the background parse when the inline parse above already covered this source, for
        // example on first composition with a 500-char source.
        if (parsed.value?.first != source) {
            // A new source cancels this effect before it writes, so a stale parse never overwrites
            // newer blocks. The source is kept alongside the blocks for the check above.
            parsed.value = source to withContext(Dispatchers.Default) { parseOrPlain(source, parse) }
        }
    }
    // Null only before a long source's first parse finishes, which renders as no blocks.
    return parsed.value?.second ?: emptyList()
}

private fun parseOrPlain(source: String, parse: (String) -> List<MdBlock>): List<MdBlock> =
    RichTextRendering.parseOrPlain(source, parse)
