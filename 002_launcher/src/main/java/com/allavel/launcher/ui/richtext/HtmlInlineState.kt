package com.allavel.launcher.ui.richtext

/**
 * State for the inline HTML subset: the bold/italic/code/strikethrough nesting
 * counters and open-link stack. Emphasis and monospace styling nest and
 * cascade, so each kind is an independent counter; link styling takes the
 * innermost open link. The counters clamp at zero so stray closing tags from
 * sloppy input can't leave the builder in a negative state.
 */
internal class HtmlInlineState {
    private var bold = 0
    private var italic = 0
    private var code = 0
    private var strike = 0

    /** Effective style for a run: markdown-derived stack combined with HTML. */
    fun apply(style: Style): Style = style.copy(
        bold = style.bold || bold > 0,
        italic = style.italic || italic > 0,
        code = style.code || code > 0,
        strike = style.strike || strike > 0,
        link = links.lastOrNull { it != null } ?: style.link,
    )

    // Open links by nesting level; the innermost non-null link styles the text.
    private val links = ArrayDeque<String?>()

    /**
     * Input that does not match TAG is ignored, as is any tag name not listed below.
     */
    fun tag(raw: String, out: InlineBuilder) {
        val match = HtmlBlocks.TAG.matchEntire(raw.trim()) ?: return
        val closing = match.groupValues[1] == "/"
        val name = match.groupValues[2].lowercase()
        val attrs = match.groupValues[3]
        // An opening tag adds one nesting level and a closing tag removes one, so `<b><b>x</b>`
        // leaves text bold.
        fun delta(): Int = if (closing) -1 else 1
        when (name) {
            "br" -> out.lineBreak()
            "b", "strong" -> bold = (bold + delta()).coerceAtLeast(0)
            "i", "em" -> italic = (italic + delta()).coerceAtLeast(0)
            "code", "kbd" -> code = (code + delta()).coerceAtLeast(0)
            "s", "del", "strike" -> strike = (strike + delta()).coerceAtLeast(0)
            "a" -> if (closing) {
                // A closing `</a>` with no open link does nothing. A closing tag pops the null
                // that an unsafe link pushed, keeping open and close balanced.
                links.removeLastOrNull()
            } else {
                // Only scheme-checked links are pushed; unsafe ones push null.
                links.addLast(Markdown.safeUrl(HtmlBlocks.attr(attrs, "href")))
            }
            "img" -> {
                // An image whose src is missing or fails the scheme check is dropped entirely; the
                // return leaves tag().
                val url = Markdown.safeUrl(HtmlBlocks.attr(attrs, "src")) ?: return
                // Only digits of width are kept, so "120px" gives 120 and a value with no digits
                // gives null.
                out.image(
                    url = url,
                    alt = HtmlBlocks.attr(attrs, "alt").orEmpty(),
                    link = links.lastOrNull { it != null },
                    width = HtmlBlocks.attr(attrs, "width")
                        ?.filter { it.isDigit() }
                        ?.toIntOrNull(),
                )
            }
            // Embedded iframes and videos degrade to a link.
            "iframe", "video" -> if (!closing) {
                // Only opening tags emit anything; a null embed link emits nothing.
                HtmlBlocks.embedLink(attrs)?.let { embed ->
                    out.lineBreak()
                    // Render the embed as linked text.
                    out.text(embed, Style(link = embed))
                }
            }
        }
    }
}
