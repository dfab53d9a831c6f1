package com.allavel.launcher.ui.richtext

/**
 * Builds the inline [MdInline] list for one block from separately fed text
 * runs, images and line breaks.
 */
internal class InlineBuilder {
    val items = ArrayList<MdInline>()

    /**
     * A lone backslash can end one text run and escape the first character of
     * the next (`"a\" + "*b*"` is escaped `*`).
     */
    private var pendingBackslash = false

    /**
     * Empty runs return before the pending backslash is checked, so they neither consume nor set
     * it.
     */
    fun text(raw: String, style: Style) {
        if (raw.isEmpty()) return
        // Code spans are literal: no backslash unescaping, verbatim spaces.
        var value = if (style.code) raw else Markdown.unescape(raw)
        if (!style.code) {
            if (pendingBackslash) {
                pendingBackslash = false
                // The held backslash is discarded before ASCII punctuation, which it escapes.
                // Otherwise it is restored as a literal, so a held backslash followed by "n" gives
                // the two characters `\n`.
                if (!"!\"#\$%&'()*+,-./:;<=>?@[\\]^_`{|}~".contains(value.first())) value = "\\$value"
            }
            // A run that is exactly one backslash after unescaping is held for the next run
            // instead of emitted.
            if (value == "\\") {
                pendingBackslash = true
                return
            }
        }
        val last = items.lastOrNull()
        // Adjacent runs with identical styling merge into one Text, so bold "a" then bold "b"
        // become "ab".
        if (last is MdInline.Text &&
            last.bold == style.bold && last.italic == style.italic &&
            last.code == style.code && last.strike == style.strike &&
            last.link == style.link
        ) {
            items[items.lastIndex] = last.copy(text = last.text + value)
        } else {
            items += MdInline.Text(
                value, style.bold, style.italic, style.code, style.strike, style.link,
            )
        }
    }

    fun image(url: String, alt: String, link: String?, width: Int? = null) {
        if (url.isNotBlank()) items += MdInline.Image(url, alt, link, width)
    }

    fun lineBreak() {
        // A break is never first and never follows another break.
        if (items.isNotEmpty() && items.last() != MdInline.Break) items += MdInline.Break
    }

    /**
     * Collapses whitespace in plain text, drops leading and trailing breaks,
     * trims text at both ends and after each break, and removes empty text runs.
     */
    fun build(): List<MdInline> {
        // Collapse whitespace runs in non-code text to a single space; code
        // spans stay verbatim.
        var items = items.map { item ->
            if (item is MdInline.Text && !item.code) {
                item.copy(text = Markdown.SPACES.replace(item.text, " "))
            } else {
                item
            }
        }.toMutableList()
        // Edge breaks go first so the trims below reach the real first and last text.
        while (items.firstOrNull() == MdInline.Break) items.removeAt(0)
        while (items.lastOrNull() == MdInline.Break) items.removeAt(items.lastIndex)
        (items.firstOrNull() as? MdInline.Text)?.let { first ->
            items[0] = first.copy(text = first.text.trimStart())
        }
        (items.lastOrNull() as? MdInline.Text)?.let { last ->
            items[items.lastIndex] = last.copy(text = last.text.trimEnd())
        }
        // Text following a break starts without leading whitespace.
        for (i in 1 until items.size) {
            val curr = items[i]
            if (items[i - 1] == MdInline.Break && curr is MdInline.Text) {
                items[i] = curr.copy(text = curr.text.trimStart())
            }
        }
        // Runs emptied by trimming are removed here, such as whitespace-only text after a break.
        return items.filterNot { it is MdInline.Text && it.text.isEmpty() }
    }
}
