/*
 * Converts Markdown text into a list of MdBlock values, with inline content assembled through
 * InlineBuilder runs. parse normalises line endings, builds a GFM syntax tree, and first sweeps
 * the whole tree for link reference definitions. A Walker then descends the tree. block dispatches
 * on the node type into headings, lists, quotes, code, tables, HTML blocks and paragraphs. inline
 * turns paragraph-level subtrees into styled text, passing a copied Style down the recursion.
 * Destinations from inline links, reference links, images and autolinks go through safeUrl. The
 * Walker keeps one HtmlInlineState for the whole document, so an inline tag affects text in later
 * sibling nodes.
 */
package com.allavel.launcher.ui.richtext

import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.MarkdownTokenTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.getTextInNode
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.parser.MarkdownParser

/**
 * CommonMark + GitHub-Flavored-Markdown subset → [MdBlock]/[MdInline].
 *
 * Built on JetBrains' markdown parser with the GFM flavour; the AST is walked
 * directly into blocks and inlines.
 *
 * Untrusted-input rules applied below:
 * - Raw HTML is only handled through [HtmlBlocks] for blocks and
 *   [HtmlInlineState] for inline tags.
 * - Images are returned as URLs; this function never touches the network.
 * - Link destinations are validated here ([safeUrl]); an unsafe destination
 *   falls back to the enclosing link, if any, and is never passed through.
 */
object Markdown {

    /**
     * This is the same ASCII punctuation set that ESCAPE's character class lists, kept as a public
     * string.
     */
    const val PUNCTUATION = "!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~"

    // Backslash followed by an ASCII punctuation character.
    private val ESCAPE = Regex("\\\\([!\"#\$%&'()*+,\\-./:;<=>?@\\[\\\\\\]^_`{|}~])")

    // ---------------------------------------------------------------------------
    // Entry point
    // ---------------------------------------------------------------------------

    fun unescape(text: String): String = HtmlBlocks.decodeEntities(ESCAPE.replace(text, "\$1"))

    /**
     * Every AST offset indexes into the normalised text, not the caller's string. That is why the
     * same text value is passed to collectDefinitions, to the Walker and to every getTextInNode
     * call.
     */
    fun parse(markdown: String): List<MdBlock> {
        // The parser is built around \n.
        val text = markdown.replace("\r\n", "\n")
        val tree = MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(text)

        // Link reference definitions can appear at the end of the document and be
        // referenced before they are declared; collect them up front.
        val definitions = HashMap<String, String>()
        // This pass covers the full tree before any walking, so a reference used in the first
        // paragraph still resolves against a definition on the last line.
        collectDefinitions(tree, text, definitions)

        // A new Walker per call means the inline HTML state starts empty for every document and is
        // never shared between parses.
        val walker = Walker(text, definitions)
        return walker.blocks(tree.children)
    }

    private fun collectDefinitions(
        node: ASTNode,
        text: String,
        out: MutableMap<String, String>,
    ) {
        // The recursion stops at a definition node and does not descend into it. When the same
        // normalised label appears twice, the definition visited later overwrites the earlier one.
        if (node.type == MarkdownElementTypes.LINK_DEFINITION) {
            val label = node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                ?.getTextInNode(text)?.toString()
            val dest = node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }
                ?.getTextInNode(text)?.toString()
            // A definition with no label or no destination is dropped silently, so references to
            // it fall back to the enclosing link.
            if (label != null && dest != null) {
                // For example, a destination written as " <a b> " is stored as "a b". Scheme
                // checks are left to safeUrl at the point of use.
                out[normalizeLabel(label)] = dest.trim().removeSurrounding("<", ">")
            }
            return
        }
        node.children.forEach { collectDefinitions(it, text, out) }
    }

    /**
     * CommonMark link-label matching: case-insensitive, internal whitespace runs
     * collapsed to one space, outer whitespace and brackets stripped. Getting this
     * wrong is the difference between `[the site][Docs]` resolving against
     * `[docs]: …` or not.
     */
    internal fun normalizeLabel(label: String): String =
        label.trim().removePrefix("[").removeSuffix("]").trim()
            .lowercase()
            .replace(SPACES, " ")

    /**
     * Used only by normalizeLabel. For example, "[ Foo\t Bar ]" is trimmed, unbracketed,
     * lowercased and collapsed to "foo bar".
     */
    internal val SPACES = Regex("[ \\t\\r\\n]+")

    /** Accepts only http(s) and protocol-relative destinations; anything else yields null. */
    fun safeUrl(url: String?): String? {
        // Null input yields null. Entities are decoded after the angle brackets are removed, so
        // the scheme test below sees the same characters that are returned.
        val u = url?.trim()?.removeSurrounding("<", ">")?.let(HtmlBlocks::decodeEntities) ?: return null
        return when {
            u.startsWith("https://", ignoreCase = true) || u.startsWith("http://", ignoreCase = true) -> u
            u.startsWith("//") -> "https:$u"
            else -> null
        }
    }

    // ---------------------------------------------------------------------------
    // Walking
    // ---------------------------------------------------------------------------

    private class Walker(
        val text: String,
        val definitions: Map<String, String>,
    ) {
        // Carried across sibling nodes: after an inline "<strong>" tag the
        // following text must be bold, which an ASTNode walk cannot see on its own.
        private val html = HtmlInlineState()

        /**
         * A single node may add zero, one or several blocks, for example an HTML block or an
         * unknown container whose children are walked.
         */
        fun blocks(nodes: List<ASTNode>): List<MdBlock> {
            val out = ArrayList<MdBlock>()
            for (node in nodes) {
                block(node, out)
            }
            return out
        }

        private fun block(node: ASTNode, out: MutableList<MdBlock>) {
            when (node.type) {
                MarkdownElementTypes.PARAGRAPH ->
                    paragraph(node.children, out)

                // The level comes from the last character of the element type's name, so ATX_3
                // gives 3. A content token with no children is used as its own leaf.
                MarkdownElementTypes.ATX_1, MarkdownElementTypes.ATX_2, MarkdownElementTypes.ATX_3,
                MarkdownElementTypes.ATX_4, MarkdownElementTypes.ATX_5, MarkdownElementTypes.ATX_6,
                ->
                    heading(
                        node.type.name.last().digitToInt(),
                        node.children.filter { it.type == MarkdownTokenTypes.ATX_CONTENT }
                            .flatMap { it.children.ifEmpty { listOf(it) } },
                        out,
                    )

                MarkdownElementTypes.SETEXT_1, MarkdownElementTypes.SETEXT_2 -> {
                    // The second line ("---"/"===") is the terminator, not part of the
                    // heading text; only the SETEXT_CONTENT tokens carry the heading.
                    val content = node.children.filter { it.type == MarkdownTokenTypes.SETEXT_CONTENT }
                        .flatMap { it.children.ifEmpty { listOf(it) } }
                    heading(
                        if (node.type == MarkdownElementTypes.SETEXT_1) 1 else 2,
                        content,
                        out,
                    )
                }

                MarkdownElementTypes.UNORDERED_LIST, MarkdownElementTypes.ORDERED_LIST -> {
                    val ordered = node.type == MarkdownElementTypes.ORDERED_LIST
                    val items = node.children.filter { it.type == MarkdownElementTypes.LIST_ITEM }
                    // The start number is read from the first item's marker. "3)" is trimmed to
                    // "3" and gives 3; a missing or non-numeric marker gives 1. Bullet lists
                    // always use 1.
                    val start = if (ordered) {
                        items.firstOrNull()?.children
                            ?.firstOrNull { it.type == MarkdownTokenTypes.LIST_NUMBER }
                            ?.getTextInNode(text)?.toString()?.trim()?.trimEnd('.', ')')?.toIntOrNull()
                            ?: 1
                    } else {
                        1
                    }
                    // Each item is walked as its own block list once the marker tokens are
                    // dropped, so nested lists and paragraphs inside items recurse through block.
                    val parsed = items.map { blocks(it.children.filterNot { c -> c.type == MarkdownTokenTypes.LIST_BULLET || c.type == MarkdownTokenTypes.LIST_NUMBER }) }
                    // A list node without any LIST_ITEM children produces no block.
                    if (parsed.isNotEmpty()) {
                        out.add(
                            MdBlock.ListBlock(
                                ordered = ordered,
                                start = start,
                                items = parsed,
                            ),
                        )
                    }
                }

                MarkdownElementTypes.BLOCK_QUOTE -> {
                    // The ">" marker tokens are removed and the rest is walked as ordinary blocks.
                    // A quote that yields no blocks is not emitted.
                    val inner = blocks(
                        node.children.filterNot {
                            it.type == MarkdownTokenTypes.BLOCK_QUOTE
                        },
                    )
                    if (inner.isNotEmpty()) {
                        out.add(MdBlock.Quote(inner))
                    }
                }

                MarkdownElementTypes.CODE_FENCE -> {
                    val lang = node.children.firstOrNull { it.type == MarkdownTokenTypes.FENCE_LANG }
                        ?.getTextInNode(text)?.toString()?.trim()
                    // EOL tokens before the first content line are skipped, which drops the
                    // newline after the opening fence. Newlines between content lines are kept,
                    // including blank ones. For example, "```kt\nx\ny\n```" gives body "x\ny" once
                    // trailing newlines are trimmed, with language "kt". An empty info string
                    // gives a null language.
                    var started = false
                    val body = buildString {
                        node.children.forEach { child ->
                            when (child.type) {
                                MarkdownTokenTypes.CODE_FENCE_CONTENT -> {
                                    append(child.getTextInNode(text))
                                    started = true
                                }
                                MarkdownTokenTypes.EOL -> if (started) append('\n')
                                else -> Unit
                            }
                        }
                    }.trimEnd('\n')
                    out.add(MdBlock.Code(body, language = lang?.takeIf { it.isNotEmpty() }))
                }

                MarkdownElementTypes.CODE_BLOCK -> {
                    // Indented code: "    " is structural, not content. The parser hands
                    // over whatever followed it, so strip exactly one level.
                    val body = node.children.joinToString("") { c ->
                        when (c.type) {
                            // Each code line loses a leading four-space run and then a leading tab
                            // if present. For example, a line of six spaces followed by y becomes
                            // two spaces and y.
                            MarkdownTokenTypes.CODE_LINE -> c.getTextInNode(text).toString().removePrefix("    ").removePrefix("\t")
                            MarkdownTokenTypes.EOL -> "\n"
                            else -> ""
                        }
                    }
                    out.add(MdBlock.Code(body.trimEnd('\n'), language = null))
                }

                // A thematic break arrives as a token type rather than an element, which is why it
                // is matched here at block level.
                MarkdownTokenTypes.HORIZONTAL_RULE -> out.add(MdBlock.Rule)

                // The raw text of the whole HTML block is handed over at once, and
                // HtmlBlocks.parse may return any number of blocks.
                MarkdownElementTypes.HTML_BLOCK ->
                    out.addAll(HtmlBlocks.parse(node.getTextInNode(text).toString()))

                // A table without a header row is dropped; see table.
                GFMElementTypes.TABLE -> table(node)?.let { out.add(it) }

                // Reference definitions contribute no visible content and are already
                // captured in [definitions].
                MarkdownElementTypes.LINK_DEFINITION -> Unit

                MarkdownTokenTypes.EOL, MarkdownTokenTypes.WHITE_SPACE -> Unit

                // Unknown block: walk its children so nested content is kept.
                else -> if (node.children.isNotEmpty()) {
                    node.children.forEach { block(it, out) }
                }
            }
        }

        /**
         * Each heading starts from a fresh builder and a default Style, so no formatting leaks in
         * from earlier blocks. The shared HTML state still applies.
         */
        private fun heading(level: Int, content: List<ASTNode>, out: MutableList<MdBlock>) {
            val builder = InlineBuilder()
            content.forEach { inline(it, Style(), builder) }
            val inlines = builder.build()
            if (inlines.isNotEmpty()) {
                out.add(MdBlock.Heading(level, inlines))
            }
        }

        /**
         * A paragraph whose inline content builds to nothing, for example one holding only an
         * unsafe image, adds no block.
         */
        private fun paragraph(children: List<ASTNode>, out: MutableList<MdBlock>) {
            val builder = InlineBuilder()
            children.forEach { inline(it, Style(), builder) }
            val inlines = builder.build()
            if (inlines.isNotEmpty()) {
                out.add(MdBlock.Paragraph(inlines))
            }
        }

        private fun table(node: ASTNode): MdBlock.Table? {
            fun cells(row: ASTNode): List<List<MdInline>> =
                row.children.filter { it.type == GFMTokenTypes.CELL }
                    .map { cell ->
                        val b = InlineBuilder()
                        cell.children.forEach { inline(it, Style(), b) }
                        // A cell that the parser leaves without child nodes is emitted as its raw
                        // text, unstyled.
                        if (cell.children.isEmpty()) {
                            b.text(cell.getTextInNode(text).toString(), Style())
                        }
                        b.build()
                    }
            // Without a HEADER row the whole table is discarded. Body rows may be an empty list.
            val header = node.children.firstOrNull { it.type == GFMElementTypes.HEADER }
                ?.let { cells(it) }
                ?: return null
            return MdBlock.Table(
                header = header,
                rows = node.children.filter { it.type == GFMElementTypes.ROW }.map(::cells),
            )
        }

        // -----------------------------------------------------------------------
        // Inlines
        // -----------------------------------------------------------------------

        fun inline(node: ASTNode, style: Style, out: InlineBuilder) {
            // Style is copied rather than changed, so nesting accumulates down one branch only.
            // For example, STRONG inside EMPH renders bold and italic, while a later sibling keeps
            // the outer style.
            when (node.type) {
                MarkdownElementTypes.EMPH ->
                    node.children.filterNot { it.type == MarkdownTokenTypes.EMPH }.forEach {
                        inline(it, style.copy(italic = true), out)
                    }

                // The parser marks both * and ** delimiters with the EMPH token type, so the same
                // filter applies to STRONG.
                MarkdownElementTypes.STRONG ->
                    node.children.filterNot { it.type == MarkdownTokenTypes.EMPH }.forEach {
                        inline(it, style.copy(bold = true), out)
                    }

                GFMElementTypes.STRIKETHROUGH ->
                    node.children.filterNot { it.type == GFMTokenTypes.TILDE }.forEach {
                        inline(it, style.copy(strike = true), out)
                    }

                MarkdownElementTypes.CODE_SPAN -> {
                    // Backticks are delimiters; line breaks inside the span become spaces.
                    val raw = node.children.filterNot { it.type == MarkdownTokenTypes.BACKTICK }
                        .joinToString("") { it.getTextInNode(text) }
                        .replace('\n', ' ')
                    // For example, "`` a\nb ``" joins to " a b " and is trimmed to "a b".
                    out.text(raw.trim(), style.copy(code = true))
                }

                MarkdownElementTypes.INLINE_LINK -> {
                    val dest = node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }
                        ?.getTextInNode(text)?.toString()
                    // When the destination is missing or rejected by safeUrl, the text keeps the
                    // enclosing link, if any, instead of receiving a new one.
                    linkText(node, style.copy(link = safeUrl(dest) ?: style.link), out)
                }

                MarkdownElementTypes.FULL_REFERENCE_LINK,
                MarkdownElementTypes.SHORT_REFERENCE_LINK,
                -> {
                    // The destination lives in [definitions], keyed by the label.
                    val label = node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                        ?.getTextInNode(text)?.toString()
                    // An unknown label gives a null destination. safeUrl then returns null, so the
                    // enclosing link is kept.
                    val dest = label?.let { definitions[normalizeLabel(it)] }
                    // Full references carry separate LINK_TEXT. Collapsed and shortcut forms only
                    // have the label, which is rendered as the visible text below.
                    if (node.children.any { it.type == MarkdownElementTypes.LINK_TEXT }) {
                        linkText(node, style.copy(link = safeUrl(dest) ?: style.link), out)
                    } else {
                        // Collapsed/shortcut reference: the bracket text *is* the label.
                        node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                            ?.children
                            ?.filterNot { c -> c.type == MarkdownTokenTypes.LBRACKET || c.type == MarkdownTokenTypes.RBRACKET }
                            ?.forEach { inline(it, style.copy(link = safeUrl(dest) ?: style.link), out) }
                    }
                }

                // Alt text is the raw bracket contents, not parsed as inlines. The destination
                // comes either from an inline destination or from the definitions map via the
                // label. If no link node is found or safeUrl rejects the destination, the image is
                // omitted entirely. The enclosing style.link is passed on, so an image inside a
                // link stays clickable.
                MarkdownElementTypes.IMAGE -> {
                    val link = node.children.firstOrNull {
                        it.type == MarkdownElementTypes.INLINE_LINK ||
                            it.type == MarkdownElementTypes.FULL_REFERENCE_LINK ||
                            it.type == MarkdownElementTypes.SHORT_REFERENCE_LINK
                    } ?: return
                    val alt = link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT }
                        ?.getTextInNode(text)?.toString()?.trim('[', ']').orEmpty()
                    val dest = link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_DESTINATION }
                        ?.getTextInNode(text)?.toString()
                        ?: link.children.firstOrNull { it.type == MarkdownElementTypes.LINK_LABEL }
                            ?.getTextInNode(text)?.toString()?.let { definitions[normalizeLabel(it)] }
                    val url = safeUrl(dest) ?: return
                    out.image(url, alt, style.link)
                }

                MarkdownElementTypes.AUTOLINK -> {
                    val dest = node.children.firstOrNull { it.type == MarkdownTokenTypes.AUTOLINK }
                        ?.getTextInNode(text)?.toString()
                    val url = safeUrl(dest)
                    // A rejected autolink is still shown as its plain text, just without a link.
                    if (url != null) out.text(url, style.copy(link = url)) else dest?.let { out.text(it, style) }
                }

                GFMTokenTypes.GFM_AUTOLINK -> {
                    val raw = node.getTextInNode(text).toString()
                    val url = safeUrl(raw) ?: safeUrl("https://$raw")
                    out.text(raw, if (url != null) style.copy(link = url) else style)
                }

                // The tag only updates the shared state and emits nothing directly. Later leaf
                // text picks up its effect through html.apply.
                MarkdownTokenTypes.HTML_TAG ->
                    html.tag(node.getTextInNode(text).toString(), out)

                // A soft line break becomes a single space, so wrapped source lines rejoin. Only a
                // hard break produces a line break.
                MarkdownTokenTypes.EOL, MarkdownTokenTypes.HARD_LINE_BREAK ->
                    if (node.type == MarkdownTokenTypes.HARD_LINE_BREAK) out.lineBreak()
                    else out.text(" ", style)

                else ->
                    if (node.children.isEmpty()) {
                        // This is the only path that merges the HTML tag state into the style.
                        // Code spans, autolinks and cell fallbacks use their style as is.
                        out.text(node.getTextInNode(text).toString(), html.apply(style))
                    } else {
                        node.children.forEach { inline(it, style, out) }
                    }
            }
        }

        private fun linkText(node: ASTNode, style: Style, out: InlineBuilder) {
            // A link node with no LINK_TEXT child emits nothing. The brackets are removed, and the
            // remaining children inherit the link style.
            val linkText = node.children.firstOrNull { it.type == MarkdownElementTypes.LINK_TEXT } ?: return
            linkText.children
                .filterNot { it.type == MarkdownTokenTypes.LBRACKET || it.type == MarkdownTokenTypes.RBRACKET }
                .forEach { inline(it, style, out) }
        }
    }
}
