package com.allavel.launcher.ui.richtext

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.net.ImagePolicy
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.ui.components.rememberCachedImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory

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
private val LocalLinkAllowlist = staticCompositionLocalOf { LinkAllowlist.Unrestricted }

/** How links inside the rich text open. */
private val LocalLinkOpener = staticCompositionLocalOf<(String) -> Unit> { { openLink(it) } }

/**
 * Renders a markdown string: parses to a remembered block list (off the main thread when it
 * is large or changes) then renders the blocks.
 */
@Composable
fun MarkdownView(
    markdown: String,
    images: ImagePolicy? = null,
    modifier: Modifier = Modifier,
    style: RichTextStyle? = RichTextStyle.Document,
    allowedLinks: Set<String>? = null,
    allowedImages: Set<String>? = null,
    onOpenLink: ((String) -> Unit)? = null,
    imagePolicy: ImagePolicy? = null,
) {
    val parse = remember { Markdown::parse }
    val blocks = rememberBlocks(markdown, parse)
    RichBlocks(blocks, images ?: imagePolicy, style, modifier, LinkAllowlist(allowedLinks, allowedImages), onOpenLink)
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

/**
 * Who is rendering, which lets visual policy differ without forking the renderer.
 *
 * - [Document] for README and changelog reading, with room for headings and tables.
 * - [Bubble] for compact chat answers. Headings flatten into inline strong text.
 * - [Settings] for the short descriptions that sit under a settings row.
 * - [Embedded] for authored HTML shown inside a page.
 */
enum class RichTextStyle { Document, Bubble, Settings, Embedded }

/**
 * Renders markdown blocks straight to composables, after filtering them through the allowlist.
 */
@Composable
private fun RichBlocks(
    blocks: List<MdBlock>,
    images: ImagePolicy?,
    style: RichTextStyle?,
    modifier: Modifier,
    allow: LinkAllowlist,
    onOpenLink: ((String) -> Unit)? = null,
) {
    // Allowlist filtering runs again only when the blocks or the allowlist change.
    val shown = remember(blocks, allow) { RichTextRendering.renderable(blocks, allow) }
    // A caller's opener is wrapped in a lambda remembered against it; without one, links go to
    // openLink.
    val open = onOpenLink?.let { custom -> remember(custom) { { url: String -> custom(url) } } }
        ?: remember { { url: String -> openLink(url) } }
    // Block reads policy, style, allowlist and opener from these locals rather than taking them as
    // parameters.
    CompositionLocalProvider(
        LocalImagePolicy provides images,
        LocalRichTextStyle provides style,
        LocalLinkAllowlist provides allow,
        LocalLinkOpener provides open,
    ) {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Blocks(shown)
        }
    }
}

@Composable
private fun Blocks(blocks: List<MdBlock>) {
    blocks.forEach { Block(it) }
}

@Composable
private fun Block(block: MdBlock) {
    val t = MaterialTheme.typography
    val c = MaterialTheme.colorScheme
    when (block) {
        is MdBlock.Heading -> {
            val doc = LocalRichTextStyle.current == RichTextStyle.Document
            // Any level outside 1..3, including 0 or negative values, falls back to titleSmall.
            val heading = when (block.level) {
                1 -> if (doc) t.headlineSmall else t.titleLarge
                2 -> if (doc) t.titleLarge else t.titleMedium
                3 -> if (doc) t.titleMedium else t.titleSmall
                else -> t.titleSmall
            }
            Column(modifier = Modifier.padding(top = if (block.level <= 2) 8.dp else 2.dp)) {
                Inlines(block.content, heading.copy(fontWeight = FontWeight.SemiBold))
                if (doc && block.level <= 2) {
                    Spacer(Modifier.height(6.dp))
                    HorizontalDivider(color = c.outlineVariant)
                }
            }
        }
        is MdBlock.Paragraph -> Inlines(block.content, t.bodyMedium)
        is MdBlock.ListBlock -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            block.items.forEachIndexed { i, item ->
                Row(verticalAlignment = Alignment.Top) {
                    // Numbering starts from block.start, so start = 3 gives "3.", "4.", "5.". The
                    // fixed marker width keeps item bodies aligned, and ordered lists get more
                    // room for multi-digit numbers.
                    Text(
                        if (block.ordered) "${block.start + i}." else "•",
                        style = t.bodyMedium,
                        color = c.onSurfaceVariant,
                        modifier = Modifier.width(if (block.ordered) 26.dp else 16.dp)
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Items hold whole blocks, so lists and quotes can nest to any depth.
                        Blocks(item)
                    }
                }
            }
        }
        is MdBlock.Quote -> Row(Modifier.height(IntrinsicSize.Min)) {
            // The bar can fill the quote's height only because the Row is sized with
            // IntrinsicSize.Min, which bounds fillMaxHeight to the tallest child. Without it, the
            // bar would not follow the quoted text.
            Box(Modifier.width(3.dp).fillMaxHeight().background(c.outline, MaterialTheme.shapes.extraSmall))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Blocks(block.blocks)
            }
        }
        is MdBlock.Code -> Surface(
            shape = MaterialTheme.shapes.small,
            color = c.surfaceContainerHigh,
            modifier = Modifier.fillMaxWidth()
        ) { Text(block.text, style = t.bodySmall.copy(fontFamily = FontFamily.Monospace), modifier = Modifier.padding(10.dp)) }
        is MdBlock.Table -> Table(block)
        MdBlock.Rule -> HorizontalDivider(Modifier.padding(vertical = 4.dp), color = c.outlineVariant)
    }
}

/* ─── 表格（横滑网格） ─── */
@Composable
private fun Table(t: MdBlock.Table) {
    val cs = MaterialTheme.colorScheme; val sq = MaterialTheme.shapes
    // Columns follow the widest of the header and all rows, so ragged rows still line up.
    val rows = t.rows; val cols = maxOf(t.header.size, rows.maxOfOrNull { it.size } ?: 0)
    Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
        Column(Modifier.border(1.dp, cs.outlineVariant, sq.small).clip(sq.small)) {
            (listOf(t.header) + rows).forEachIndexed { ri, row ->
                Row(Modifier.background(if (ri == 0) cs.surfaceContainerHigh else Color.Transparent)) {
                    // Each Row lays out on its own, so the fixed 180dp cell width is what keeps
                    // columns aligned.
                    repeat(cols) { ci ->
                        Box(Modifier.width(180.dp).padding(horizontal = 10.dp, vertical = 8.dp)) {
                            // Cells missing from shorter rows render empty to keep the grid
                            // aligned.
                            Inlines(row.getOrElse(ci) { emptyList() },
                                if (ri == 0) MaterialTheme.typography.labelLarge else MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The combined list has rows.size + 1 entries, so this draws a divider under the
                // header and every body row except the last, leaving the bordered frame as the
                // bottom edge.
                if (ri < rows.size) HorizontalDivider(color = cs.outlineVariant)
            }
        }
    }
}

/**
 * Draws inline markup with weight/slant/monospace spans. When images are present, text runs
 * and [MdInline.Image]s are laid out in a wrapping row.
 */
@Composable
private fun Inlines(blockContent: List<MdInline>, style: TextStyle) {
    val policy = LocalImagePolicy.current
    // Without an image policy, images are replaced by their alt text.
    val content = if (policy != null) blockContent else remember(blockContent) { withoutImages(blockContent) }
    // Content can be empty here, for example when every image had a blank alt, and then nothing is
    // drawn.
    if (content.isEmpty()) return

    val linkColor = MaterialTheme.colorScheme.primary
    val codeBackground = MaterialTheme.colorScheme.surfaceContainerHighest
    val allow = LocalLinkAllowlist.current
    val opener = LocalLinkOpener.current

    // With no images, all inlines fit in one Text, and a Break becomes a newline inside it.
    if (content.none { it is MdInline.Image }) {
        val annotated = remember(content, linkColor, allow, opener) {
            annotate(content, linkColor, codeBackground, allow, opener)
        }
        Text(annotated, style = style)
        return
    }

    // Text runs become annotated strings; images and breaks stand alone between them.
    val segments = remember(content, linkColor, allow, opener) {
        // Holds, in source order, only AnnotatedStrings for text runs, image nodes and Break.
        val out = ArrayList<Any>()
        val run = ArrayList<MdInline>()

        fun flush() {
            if (run.isNotEmpty()) {
                out += annotate(run, linkColor, codeBackground, allow, opener)
                run.clear()
            }
        }

        for (part in content) {
            when (part) {
                is MdInline.Image -> {
                    // Flushing before each image or break keeps the text before it as a separate
                    // segment, so the order stays as written.
                    flush()
                    out += part
                }
                MdInline.Break -> {
                    flush()
                    out += MdInline.Break
                }
                is MdInline.Text -> run += part
            }
        }
        // Emits any text that trails the last image or break.
        flush()
        out
    }

    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        for (segment in segments) {
            when (segment) {
                is AnnotatedString -> Text(segment, style = style)
                is MdInline.Image -> MarkdownImage(
                    image = segment,
                )
                // A full-width spacer fills the rest of the current row, so the next segment in
                // the FlowRow always starts on a new line.
                MdInline.Break -> Spacer(Modifier.fillMaxWidth())
                else -> Unit
            }
        }
    }
}

/**
 * An image with a blank alt is dropped entirely, and a non-blank alt keeps the image's link.
 */
fun withoutImages(content: List<MdInline>): List<MdInline> = content.mapNotNull {
    when (it) {
        // Keep what the image was called, rather than dropping it silently.
        is MdInline.Image -> it.alt.takeIf(String::isNotBlank)?.let { alt ->
            MdInline.Text(alt, italic = true, link = it.link)
        }
        else -> it
    }
}

private fun annotate(
    content: List<MdInline>,
    linkColor: Color,
    codeBackground: Color,
    allow: LinkAllowlist,
    opener: (String) -> Unit = { openLink(it) },
): AnnotatedString = buildAnnotatedString {
    for (item in content) {
        when (item) {
            is MdInline.Text -> {
                val span = SpanStyle(
                    fontWeight = if (item.bold) FontWeight.SemiBold else null,
                    fontStyle = if (item.italic) FontStyle.Italic else null,
                    fontFamily = if (item.code) FontFamily.Monospace else null,
                    background = if (item.code) codeBackground else Color.Unspecified,
                    textDecoration =
                        if (item.strike) TextDecoration.LineThrough else null,
                )
                val target = allow.link(item.link)
                if (target != null) {
                    // A link the policy rejects renders as plain styled text and is never clickable.
                    pushLink(
                        LinkAnnotation.Url(
                            url = target,
                            styles = TextLinkStyles(
                                style = SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline),
                            ),
                            linkInteractionListener = { opener(target) },
                        ),
                    )
                    // The span style is pushed inside the link annotation, so the first pop closes
                    // the style and the second closes the link; swapping the pushes would break
                    // this pairing.
                    pushStyle(span)
                    append(item.text)
                    pop()
                    pop()
                } else {
                    pushStyle(span)
                    append(item.text)
                    pop()
                }
            }
            is MdInline.Image -> item.alt.takeIf { it.isNotBlank() }?.let { append(it) }
            MdInline.Break -> append('\n')
        }
    }
}

/** Opens [url] in the desktop's browser if it is a web URL; a failure is logged. */
private fun openLink(url: String) {
    // A URL that is not a web URL is ignored without logging.
    val safe = DesktopIntegration.webUrlOrNull(url) ?: return
    // Failures are caught so that a click never throws out of the link listener.
    runCatching { DesktopIntegration.openUrl(safe) }
        .onFailure { LoggerFactory.getLogger("RichText").warn("Could not open {}: {}", safe, it.toString()) }
}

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
        val bitmap = state?.bitmap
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
                    .clickable { allow.link(image.url)?.let(opener) },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

