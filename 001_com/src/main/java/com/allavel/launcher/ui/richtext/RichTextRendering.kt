package com.allavel.launcher.ui.richtext

import com.allavel.launcher.core.platform.DesktopIntegration

/**
 * Parses rich-text notes into [MdBlock] trees and exposes helpers that drop / keep
 * resource references based on a [LinkAllowlist] built from the parsed tree.
 */
object RichTextRendering {

    /** Parses [source] as Markdown, falling back to a single plain paragraph on error. */
    fun parseMarkdown(source: String): List<MdBlock> = parseOrPlain(source, Markdown::parse)

    /** Parses [source] as HTML, falling back to a single plain paragraph on error. */
    fun parseHtml(source: String): List<MdBlock> = parseOrPlain(source, HtmlBlocks::parse)

    /**
     * runCatching catches any Throwable from the parser, not only parse errors.
     */
    internal fun parseOrPlain(source: String, parse: (String) -> List<MdBlock>): List<MdBlock> =
        runCatching { parse(source) }
            .getOrElse {
                // The whole source becomes one unstyled text run, so no content is lost.
                listOf(MdBlock.Paragraph(listOf(MdInline.Text(source))))
            }

    // --- Allowlist filtering ---

    fun renderable(blocks: List<MdBlock>, allow: LinkAllowlist): List<MdBlock> {
        // An inline is dropped only when it is a disallowed image with blank alt text.
        fun inlines(items: List<MdInline>): List<MdInline> =
            items.mapNotNull { inline ->
                when (inline) {
                    is MdInline.Text -> {
                        if (inline.link != null) inline.copy(link = allow.link(inline.link)) else inline
                    }
                    is MdInline.Image -> {
                        // Even an allowed image still has its link passed through the allowlist.
                        if (allow.image(inline.url)) inline.copy(link = inline.link?.let(allow::link))
                        // Disallowed images degrade to their alt text, if any.
                        else inline.alt.ifBlank { null }?.let { MdInline.Text(it, code = true, link = inline.link?.let(allow::link)) }
                    }
                    MdInline.Break -> inline
                }
            }

        // Code and Rule pass through unchanged because they hold no inlines to filter.
        fun block(b: MdBlock): MdBlock = when (b) {
            is MdBlock.Heading -> b.copy(content = inlines(b.content))
            is MdBlock.Paragraph -> b.copy(content = inlines(b.content))
            is MdBlock.ListBlock -> b.copy(items = b.items.map { it.map { p -> block(p) } })
            is MdBlock.Code -> b
            is MdBlock.Quote -> b.copy(blocks = b.blocks.map { block(it) })
            MdBlock.Rule -> b
            is MdBlock.Table -> b.copy(
                header = b.header.map { inlines(it) },
                rows = b.rows.map { row -> row.map { inlines(it) } },
            )
        }

        // Unrestricted skips the tree walk and returns the same list as given.
        return if (allow == LinkAllowlist.Unrestricted) blocks else blocks.map { block(it) }
    }

    /** Web links and image URLs referenced by the parsed tree. */
    fun links(blocks: List<MdBlock>): Pair<Set<String>, Set<String>> {
        // Insertion order keeps first-seen document order, and repeated URLs collapse to one
        // entry.
        val links = LinkedHashSet<String>()
        val images = LinkedHashSet<String>()
        fun inlines(items: List<MdInline>) = items.forEach { inline ->
            when (inline) {
                is MdInline.Text -> DesktopIntegration.webUrlOrNull(inline.link)?.let(links::add)
                is MdInline.Image -> {
                    // Image URLs are recorded as written, without the web-URL check that links
                    // get, so the allowlist holds every image source.
                    images.add(inline.url)
                    DesktopIntegration.webUrlOrNull(inline.link)?.let(links::add)
                }
                MdInline.Break -> Unit
            }
        }
        fun block(b: MdBlock) {
            when (b) {
                is MdBlock.Heading -> inlines(b.content)
                is MdBlock.Paragraph -> inlines(b.content)
                is MdBlock.ListBlock -> b.items.forEach { it.forEach { p -> block(p) } }
                is MdBlock.Code -> Unit
                is MdBlock.Quote -> b.blocks.forEach { block(it) }
                MdBlock.Rule -> Unit
                is MdBlock.Table -> {
                    b.header.forEach { inlines(it) }
                    b.rows.forEach { row -> row.forEach { inlines(it) } }
                }
            }
        }
        blocks.forEach { block(it) }
        return links to images
    }

    /** Builds an allowlist from the links and images referenced by [markdown]. */
    fun allowlistOf(markdown: String): LinkAllowlist =
        links(parseMarkdown(markdown)).let { (l, i) -> LinkAllowlist(l, i) }
}
