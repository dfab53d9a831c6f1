package com.allavel.launcher.ui.richtext

import java.util.Locale

/**
 * Mutable inline-style stack for the HTML renderer.
 * [bold]/[italic]/[code]/[strike] track open `<strong>` / `<b>` (resp.
 * `<em>`/`<i>`, `<code>`/`<kbd>`, `<strike>`/`<s>`/`<del>`) so an open tag
 * styles everything between it and its close. [links] is a stack: `<a>`
 * pushes its href (`null` when the href was stripped — see [Markdown.safeUrl])
 * and `</a>` pops, so nested anchors close the right one. [Style.link] picks
 * the innermost non-null open href, so a span whose own anchor lost its href
 * still renders as linked when an enclosing anchor has a usable one.
 */
internal class HtmlInlineState {
    /**
     * Counters rather than flags, so nested repeats like <b><b>x</b>y</b> keep "y" bold until the
     * outer close.
     */
    private var bold = 0
    private var italic = 0
    private var code = 0
    private var strike = 0
    private val links = ArrayDeque<String?>()

    fun apply(style: Style): Style = style.copy(
        bold = style.bold || bold > 0,
        italic = style.italic || italic > 0,
        code = style.code || code > 0,
        strike = style.strike || strike > 0,
        link = links.lastOrNull { it != null } ?: style.link,
    )

    fun tag(raw: String, out: InlineBuilder) {
        // Text that does not match TAG is dropped without touching any style state.
        val m = HtmlBlocks.TAG.matchEntire(raw.trim()) ?: return
        val closing = m.groupValues[1] == "/"
        val name = m.groupValues[2].lowercase(Locale.ROOT)
        val attrs = m.groupValues[3]

        // Clamped at zero, so a stray close such as "</b><b>x" gives 0 then 1 and "x" is still
        // bold.
        fun toggle(v: Int) = (v + if (closing) -1 else 1).coerceAtLeast(0)
        when (name) {
            "b", "strong" -> bold = toggle(bold)
            "i", "em" -> italic = toggle(italic)
            "s", "strike", "del" -> strike = toggle(strike)
            "code", "kbd" -> code = toggle(code)
            "a" -> if (closing) links.removeLastOrNull()
                   else links.addLast(Markdown.safeUrl(HtmlBlocks.attr(attrs, "href")))
            "br" -> out.lineBreak()
            "iframe", "video" -> if (!closing) {
                // Only an embed that yields a URL is emitted, on its own line and linked to
                // itself.
                val videoUrl = HtmlBlocks.embedLink(attrs)
                if (videoUrl != null) {
                    out.lineBreak()
                    out.text(videoUrl, Style(link = videoUrl))
                }
            }
            "img" -> {
                val url = Markdown.safeUrl(HtmlBlocks.attr(attrs, "src"))
                if (url != null) {
                    val alt = HtmlBlocks.attr(attrs, "alt").orEmpty()
                    // Keeps digits only: "120px" becomes 120; a value with no digits gives null.
                    val width = HtmlBlocks.attr(attrs, "width")
                        ?.filter { it.isDigit() }?.toIntOrNull()
                    out.image(url, alt, currentLink(), width)
                }
            }
            else -> Unit
        }
    }

    /** Innermost still-open `<a>` href — what an in-place `<img>` wraps in. */
    private fun currentLink(): String? = links.lastOrNull { it != null }
}
