/*
 * Converts an HTML fragment into an MdBlock list by scanning it once with one token regex, keeping
 * nesting counters for inline styles, a stack of link targets and a stack of open lists. Text runs
 * become styled inlines in an InlineBuilder. Block-level tags flush that builder into a paragraph
 * or heading. Each block goes into the innermost open list item, or into the root when no item is
 * open. The attribute reader, entity decoder and embed-to-link mapping are helpers that parse
 * calls for each token or tag.
 */
package com.allavel.launcher.ui.richtext

import java.util.Locale

/**
 * A single lightweight, tolerant pass over an HTML fragment that produces the
 * same [MdBlock]/[MdInline] tree the markdown renderer composes. Handles
 * paragraphs, line breaks, block elements, bold/italic/inline-code/
 * strikethrough, links, headings, lists, images, horizontal rules, and
 * preformatted blocks. Script, style, object, audio, iframe and video
 * elements are skipped entirely; YouTube/video embeds collapse to a link.
 *
 * Not a full HTML5 parser: no table-cell column model, no style attribute.
 * Unknown elements are tolerated by being skipped, not rejected.
 */
object HtmlBlocks {
    /**
     * Matches one opening or closing tag: group 1 is "/" on a closing tag, group 2 is the name,
     * and group 3 is the attribute text, which starts with whitespace.
     */
    internal val TAG =
        Regex("<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\\s[^>]*)?)/?>", RegexOption.DOT_MATCHES_ALL)

    /**
     * The alternatives are tried in order: a comment (lazy, so it ends at the first "-->"), a tag,
     * a text run in group 4, then a lone "<" that starts no tag. Together they consume every
     * character of the input.
     */
    private val TOKEN =
        Regex("<!--.*?-->|<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:\\s[^>]*)?)/?>|([^<]+)|<", RegexOption.DOT_MATCHES_ALL)

    private val YOUTUBE_EMBED =
        Regex("^https://(?:www\\.)?youtube(?:-nocookie)?\\.com/embed/([A-Za-z0-9_-]+)", RegexOption.IGNORE_CASE)

    /** Reads one attribute value out of a tag's raw attribute text. */
    fun attr(
        attrs: String,
        name: String,
    ): String? =
        Regex("\\b$name\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", RegexOption.IGNORE_CASE)
            .find(attrs)
            ?.let { it.groups[2]?.value ?: it.groups[3]?.value ?: it.groups[4]?.value }

    /** An embed frame as the link it collapses to; null when none. */
    internal fun embedLink(attrs: String): String? {
        // A missing src, or one that Markdown.safeUrl maps to null, gives no link at all.
        val url = Markdown.safeUrl(attr(attrs, "src")) ?: return null
        val youTubeId = YOUTUBE_EMBED.find(url)?.groupValues?.get(1)
        return if (youTubeId != null) "https://www.youtube.com/watch?v=$youTubeId" else url
    }

    fun decodeEntities(text: String): String {
        var decoded =
            text.replace("&#(\\d+);".toRegex()) {
                // A value outside 1..0x10FFFF, or one too long for Int, is left as written. "&#0;"
                // and "&#99999999999;" stay literal text.
                it.groupValues[1].toIntOrNull()?.takeIf { cp -> cp in 1..0x10FFFF }
                    ?.let { cp -> String(Character.toChars(cp)) } ?: it.value
            }
        decoded =
            decoded.replace("&#[xX]([0-9a-fA-F]+);".toRegex()) {
                // Hex references follow the same rule, so "&#x41;" becomes "A".
                it.groupValues[1].toIntOrNull(16)?.takeIf { cp -> cp in 1..0x10FFFF }
                    ?.let { cp -> String(Character.toChars(cp)) } ?: it.value
            }
        // &amp; is decoded last so that "&amp;lt;" becomes the literal text "&lt;" and not "<".
        return decoded
            .replace("&nbsp;", "\u00A0")
            .replace("&quot;", "\"")
            .replace("&apos;", "'")
            .replace("&#39;", "'")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&mdash;", "—")
            .replace("&ndash;", "–")
            .replace("&hellip;", "…")
            .replace("&copy;", "©")
            .replace("&amp;", "&")
    }

    fun parse(html: String): List<MdBlock> {
        // A list being built; [current] is the item that blocks go into.
        class OpenList(val ordered: Boolean) {
            /**
             * Each item is its own block list, so an item can hold paragraphs and nested lists.
             */
            val items = mutableListOf<MutableList<MdBlock>>()
            var current: MutableList<MdBlock>? = null
        }

        val root = mutableListOf<MdBlock>()
        var contents = InlineBuilder()
        // Zero means no heading is open. Otherwise it holds 1 to 6, taken from the tag name.
        var headingLevel = 0
        // Opening tags add one and closing tags remove one, clamped at zero so a stray closing tag
        // cannot go negative.
        var bold = 0
        var italic = 0
        var code = 0
        var strike = 0
        var pre = 0
        // Anchors with no usable href push null so that their closing tag still pops the matching
        // entry. Styling uses the nearest non-null href.
        val linkHrefs = ArrayDeque<String?>()
        val listStack = ArrayDeque<OpenList>()
        var skip = 0 // depth inside elements that never render
        val preText = StringBuilder()

        // Picks the innermost list with an open item. If an inner item is closed but an outer one
        // is open, blocks go to the outer item.
        fun target() = listStack.lastOrNull { it.current != null }?.current ?: root

        // Swaps in a fresh builder each time. The heading level in force at flush time decides
        // between Heading and Paragraph.
        fun flush() {
            val made = contents.build()
            contents = InlineBuilder()
            if (made.isEmpty()) return
            target().add(if (headingLevel > 0) MdBlock.Heading(headingLevel, made) else MdBlock.Paragraph(made))
        }

        // Heading text is always marked bold.
        fun style() =
            Style(
                bold = bold > 0 || headingLevel > 0,
                italic = italic > 0,
                code = code > 0,
                strike = strike > 0,
                link = linkHrefs.lastOrNull { it != null },
            )

        fun delta(closing: Boolean) = if (closing) -1 else +1
        for (match in TOKEN.findAll(html)) {
            val raw = match.value
            val text = match.groups[4]?.value
            // Comments are dropped, even inside pre.
            if (raw.startsWith("<!--")) continue // comment
            if (text != null) {
                if (skip > 0) continue
                // Inside pre, text is kept as written apart from entity decoding. Elsewhere,
                // whitespace is folded by Markdown.SPACES into single spaces.
                if (pre > 0) preText.append(decodeEntities(text)) else contents.text(Markdown.SPACES.replace(decodeEntities(text), " "), style())
                continue
            }
            // A lone "<" has no name group and is passed over.
            val name = match.groups[2]?.value?.lowercase(Locale.ROOT) ?: continue
            val closing = match.groups[1]?.value == "/"
            val attrs = match.groups[3]?.value ?: ""
            // Opening and closing tags both end the current paragraph.
            when (name) {
                "p", "div", "section", "article", "tr",
                "figure", "figcaption", "table", "thead", "tbody",
                "center", "details", "summary",
                ->
                    flush()

                "br" -> contents.lineBreak()
                "h1", "h2", "h3", "h4", "h5", "h6" -> {
                    flush()
                    // "h3" gives 3. The flush above runs first, so on a closing tag the text is
                    // emitted as Heading(3, ...) before the level resets.
                    headingLevel = if (closing) 0 else name[1].digitToInt()
                }
                "hr" -> {
                    flush()
                    target().add(MdBlock.Rule)
                }
                "ul", "ol" -> {
                    flush()
                    if (!closing) {
                        listStack.addLast(OpenList(ordered = name == "ol"))
                    } else if (listStack.isNotEmpty()) {
                        val done = listStack.removeLast()
                        val items = done.items
                        if (items.isNotEmpty()) {
                            // A list is added only after it is popped, so a nested list lands in
                            // its parent's open item. Lists with no items are dropped, and
                            // numbering always starts at 1.
                            target().add(MdBlock.ListBlock(done.ordered, start = 1, items = items))
                        }
                    }
                }
                "li" -> {
                    flush()
                    // An li outside any list only ends the paragraph.
                    val open = listStack.lastOrNull()
                    if (open != null) {
                        if (!closing) {
                            val item = mutableListOf<MdBlock>()
                            open.items.add(item)
                            open.current = item
                        } else {
                            // After an item closes, later text goes to an outer open item or to
                            // the root.
                            open.current = null
                        }
                    }
                }
                "pre" ->
                    if (!closing) {
                        flush()
                        // This is a flag, not a depth counter, so the first closing pre ends the
                        // block.
                        pre = 1
                    } else {
                        pre = 0
                        // Only leading and trailing newlines are trimmed, and no language is set.
                        target().add(MdBlock.Code(preText.toString().trim('\n'), null))
                        preText.clear()
                    }
                "a" -> if (closing) linkHrefs.removeLastOrNull() else linkHrefs.addLast(Markdown.safeUrl(attr(attrs, "href")))
                "img" -> Markdown.safeUrl(attr(attrs, "src"))?.let { src ->
                    val alt = attr(attrs, "alt").orEmpty()
                    // An image inside an anchor links to that anchor's target. A width of "300px"
                    // keeps only its digits and becomes 300.
                    val link = linkHrefs.lastOrNull { it != null }
                    contents.image(
                        url = src,
                        alt = alt,
                        link = link,
                        width = attr(attrs, "width")?.filter { ch -> ch.isDigit() }?.toIntOrNull(),
                    )
                }
                "strong", "b" -> bold = (bold + delta(closing)).coerceAtLeast(0)
                "em", "i" -> italic = (italic + delta(closing)).coerceAtLeast(0)
                "code", "kbd" -> code = (code + delta(closing)).coerceAtLeast(0)
                "s", "del", "strike" -> strike = (strike + delta(closing)).coerceAtLeast(0)
                "td", "th" ->
                    // Table cells read as spaced inline runs, not a column grid.
                    if (!closing) contents.text(" ", style())
                "iframe", "video" ->
                    if (!closing) {
                        // An embed collapses to a link.
                        embedLink(attrs)?.let {
                            flush()
                            target().add(MdBlock.Paragraph(listOf(MdInline.Text(it, link = it))))
                        }
                        // The depth rises even when a link was emitted, so the frame's fallback
                        // content stays hidden.
                        skip += delta(closing)
                    } else {
                        skip = (skip + delta(closing)).coerceAtLeast(0)
                    }
                "script", "style", "object", "audio" -> skip = (skip + delta(closing)).coerceAtLeast(0)
                else -> Unit // unknown tag: tolerated, its text still shows through
            }
        }
        // Emits any text left after the last tag.
        flush()
        // Unclosed lists are closed innermost first, so each lands in its parent's still-open
        // item.
        while (listStack.isNotEmpty()) {
            val dangling = listStack.removeLast()
            val items = dangling.items
            if (items.isNotEmpty()) {
                target().add(MdBlock.ListBlock(dangling.ordered, start = 1, items = items))
            }
        }
        return root
    }
}
