package com.allavel.launcher.ui.richtext

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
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
import org.slf4j.LoggerFactory

/**
 * A null policy, the default, makes images render as their alt text.
 */
internal val LocalImagePolicy = staticCompositionLocalOf<ImagePolicy?> { null }

/** The host's [LinkAllowlist]; unrestricted by default. */
internal val LocalLinkAllowlist = staticCompositionLocalOf { LinkAllowlist.Unrestricted }

/** The link activator; the default opens the link directly. */
internal val LocalLinkOpener = staticCompositionLocalOf<(String) -> Unit> { { openLink(it) } }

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
                    inset = true,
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
