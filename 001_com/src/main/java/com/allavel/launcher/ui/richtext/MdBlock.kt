package com.allavel.launcher.ui.richtext

/**
 * The parsed rich-text tree that [Markdown] and [HtmlBlocks] produce and the renderer composes.
 */
sealed interface MdBlock {
    data class Heading(val level: Int, val content: List<MdInline>) : MdBlock

    data class Paragraph(val content: List<MdInline>) : MdBlock

    /** [items] holds whole blocks per item, so lists and quotes nest. Numbering starts at [start]. */
    data class ListBlock(val ordered: Boolean, val start: Int, val items: List<List<MdBlock>>) : MdBlock

    data class Quote(val blocks: List<MdBlock>) : MdBlock

    data class Code(val text: String, val language: String?) : MdBlock

    /** Header cells and body rows; each cell is its own inline list. */
    data class Table(val header: List<List<MdInline>>, val rows: List<List<List<MdInline>>>) : MdBlock

    data object Rule : MdBlock
}

/** Inline content of a block. */
sealed interface MdInline {
    data class Text(
        val text: String,
        val bold: Boolean = false,
        val italic: Boolean = false,
        val code: Boolean = false,
        val strike: Boolean = false,
        val link: String? = null,
    ) : MdInline

    /** An image by URL; [link] is the enclosing link, [width] the authored width when given. */
    data class Image(val url: String, val alt: String, val link: String? = null, val width: Int? = null) : MdInline

    data object Break : MdInline
}

/** Inline styling in effect while a run of text is read. */
internal data class Style(
    val bold: Boolean = false,
    val italic: Boolean = false,
    val code: Boolean = false,
    val strike: Boolean = false,
    val link: String? = null,
)
