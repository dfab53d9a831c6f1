package com.allavel.launcher.ui.richtext

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.net.ImagePolicy

/**
 * Who is rendering, which lets visual policy differ without forking the renderer.
 *
 * - [Document] for README and changelog reading, with room for headings and tables.
 * - [Bubble] for compact chat answers. Headings flatten into inline strong text.
 * - [Settings] for the short descriptions that sit under a settings row.
 */
enum class RichTextStyle { Document, Bubble, Settings }

// The image policy is handed down the tree instead of each image composable building its own.
private val LocalImagePolicy = staticCompositionLocalOf<ImagePolicy?> { null }
/**
 * With no provider above, rendering falls back to Document style.
 */
private val LocalRichTextStyle = staticCompositionLocalOf { RichTextStyle.Document }

/**
 * The allowlist in force at the top of the tree.
 */
private val LocalLinkAllowlist = staticCompositionLocalOf { LinkAllowlist.unrestricted }

/**
 * How a link that passed the allowlist is actually opened. Provided once at the top of the tree.
 */
private val LocalLinkOpener = staticCompositionLocalOf<(String) -> Unit> { { url -> ExternalLinks.open(url) } }

/**
 * Renders markdown blocks straight to composables, after filtering them through the allowlist.
 */
@Composable
private fun RichBlocks(
    blocks: List<MdBlock>,
    images: ImagePolicy,
    style: RichTextStyle,
    modifier: Modifier,
    allow: LinkAllowlist,
    onOpenLink: ((String) -> Unit)? = null,
) {
    // Allowlist filtering runs again only when the blocks or the allowlist change.
    val shown = remember(blocks, allow) { RichTextRendering.renderable(blocks, allow) }
    // A caller's opener is wrapped in a lambda remembered against it; without one, links go to
    // ExternalLinks.open.
    val open = onOpenLink?.let { custom -> remember(custom) { { url: String -> custom(url) } } }
        ?: remember { { url: String -> ExternalLinks.open(url) } }
    // Block reads policy, style, allowlist and opener from these locals rather than taking them as
    // parameters.
    CompositionLocalProvider(
        LocalImagePolicy provides images,
        LocalRichTextStyle provides style,
        LocalLinkAllowlist provides allow,
        LocalLinkOpener provides open,
    ) {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(ref.sp8)) {
            Blocks(shown)
        }
    }
}

@Composable
private fun Blocks(blocks: List<MdBlock>) {
    blocks.forEach { Block(it) }
}

/**
 * An image block renders nothing when no image policy has been provided, because the policy lookup
 * returns early.
 */
@Composable
private fun Block(block: MdBlock) {
    // Styles are rebuilt only when the brand theme or the render style changes, not on every block
    // recomposition.
    val style = remember(mabyte.ai.branding.BrandStore.config.value.theme, LocalRichTextStyle.current) { richTextStyles() }
    when (block) {
        is MdBlock.Heading -> {
            // Inside a bubble a heading is bold inline text rather than a heading.
            if (LocalRichTextStyle.current == RichTextStyle.Bubble) {
                // Same size as a paragraph, so only the weight marks it.
                InlineDocument(block.text, style, fontSize = ref.sp24, bold = true)
            } else {
                InlineDocument(block.text, style, fontSize = headingSize(block.level), bold = true)
            }
        }

        is MdBlock.Paragraph -> InlineDocument(block.text, style, fontSize = ref.sp24)

        is MdBlock.ListBlock -> RichListBlock(block)

        is MdBlock.Quote -> RichQuoteBlock(block)

        is MdBlock.Code -> CodeBlock(block)

        is MdBlock.Image -> ImageBlock(
            block = block,
            policy = LocalImagePolicy.current ?: return,
            maxWidth = if (LocalRichTextStyle.current == RichTextStyle.Bubble) ImageMaxWidthBubble else ImageMaxWidthDocument,
            maxHeight = if (LocalRichTextStyle.current == RichTextStyle.Bubble) ImageMaxHeightBubble else ImageMaxHeightDocument,
        )

        is MdBlock.Table -> RichTableBlock(block)

        MdBlock.Rule -> Box(
            Modifier.fillMaxWidth().background(ref.neutral300).height(1.dp),
        )
    }
}

/**
 * Level 1 gives sp32 and level 2 gives sp28; any other level, including 0 or negative, falls to
 * sp24, the paragraph size.
 */
private fun headingSize(level: Int) = when (level) {
    1 -> ref.sp32
    2 -> ref.sp28
    else -> ref.sp24
}
