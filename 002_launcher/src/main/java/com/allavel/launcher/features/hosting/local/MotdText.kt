package com.allavel.launcher.features.hosting.local

/**
 * Helpers for a two-row MOTD written with legacy section codes. One stored MOTD
 * string is treated as [line 1]\n[line 2], and each row is measured against
 * [LINE_PIXELS].
 */
object MotdText {
    /** Total pixel width of one visible MOTD row. */
    const val LINE_PIXELS = 270

    /** Legacy color codes and their RGB values. */
    val COLORS: List<Pair<Char, Int>> = listOf(
        '0' to 0x000000, '1' to 0x0000AA, '2' to 0x00AA00, '3' to 0x00AAAA,
        '4' to 0xAA0000, '5' to 0xAA00AA, '6' to 0xFFAA00, '7' to 0xAAAAAA,
        '8' to 0x555555, '9' to 0x5555FF, 'a' to 0x55FF55, 'b' to 0x55FFFF,
        'c' to 0xFF5555, 'd' to 0xFF55FF, 'e' to 0xFFFF55, 'f' to 0xFFFFFF,
    )

    val FORMATS: List<Char> = listOf('k', 'l', 'm', 'n', 'o')
    const val RESET: Char = 'r'

    /**
     * Accepts upper-case code letters too, matching the lower-casing in pixelWidth, so stripping
     * and measuring treat the same codes alike.
     */
    private val CODE = Regex("§[0-9a-fk-orA-FK-OR]")

    /**
     * Split the stored MOTD into its two rows; a missing second row is empty.
     */
    fun lines(motd: String): Pair<String, String> {
        // Dropping \r makes CRLF input split like LF. split always yields at least one element, so
        // parts[0] exists; rows past the second are ignored.
        val parts = motd.replace("\r", "").split('\n')
        return parts[0] to parts.getOrElse(1) { "" }
    }

    fun join(first: String, second: String): String {
        // Newlines inside a row become spaces, so the result never holds more than two rows.
        val a = first.replace("\n", " ").replace("\r", "")
        val b = second.replace("\n", " ").replace("\r", "")
        // An empty second row adds no trailing newline, so lines() returns it as "".
        if (b.isEmpty()) return a
        return "$a\n$b"
    }

    /** Human text: section codes stripped. */
    fun visible(line: String): String = line.replace(CODE, "")

    /**
     * Approximate rendered width of a line in pixels, skipping section codes
     * and tracking bold.
     */
    fun pixelWidth(line: String): Int {
        var width = 0
        var bold = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            // A lone trailing § is measured as an ordinary glyph.
            if (c == '§' && i + 1 < line.length) {
                when (line[i + 1].lowercaseChar()) {
                    'l' -> bold = true
                    'r' -> bold = false
                    in '0'..'9', in 'a'..'f' -> bold = false // color codes also reset
                    else -> Unit
                }
                // Skips the code letter as well, so any code, known or not, adds no width.
                i += 2
                continue
            }
            // One-pixel bold overhang applies only to drawn (non-space) glyphs.
            width += charWidth(c) + (if (bold && c != ' ') 1 else 0)
            i++
        }
        return width
    }

    fun fits(line: String): Boolean = pixelWidth(line) <= LINE_PIXELS

    /** Pads with spaces so the line is roughly centered in [LINE_PIXELS]. */
    fun center(line: String): String {
        // Leading spaces are stripped first so re-centering an already centered row does not keep
        // adding padding.
        val s = line.trimStart(' ')
        val spare = LINE_PIXELS - pixelWidth(s)
        // Example: width 200 gives spare 70, half 35, and 35 / 4 = 8 spaces. Over-wide rows get
        // none.
        val spaces = (spare / 2).coerceAtLeast(0) / charWidth(' ')
        return " ".repeat(spaces) + s
    }

    /**
     * Wraps the selection [start, end) of one line with a legacy code, closing
     * it with a reset unless the code is itself a reset. An empty selection just
     * inserts the code.
     *
     * Returns the new line and the caret offset just after the inserted text.
     */
    fun apply(line: String, start: Int, end: Int, code: Char): Pair<String, Int> {
        // An out-of-range or reversed selection is clamped so that 0 <= a <= b <= length.
        val a = start.coerceIn(0, line.length)
        val b = end.coerceIn(a, line.length)
        val token = "§$code"
        if (a == b) {
            return line.substring(0, a) + token + line.substring(a) to a + token.length
        }
        val content = line.substring(a, b)
        // Example: "abc" over [0, 3) with 'l' gives "§labc§r" and caret 7.
        val formatted = token + content + if (code == RESET) "" else "§r"
        val rebuilt = line.substring(0, a) + formatted + line.substring(b)
        return rebuilt to a + formatted.length
    }

    /** Approximate Minecraft default-font glyph advance widths in pixels. */
    private fun charWidth(c: Char): Int = when (c) {
        ' ', 'I', '[', ']', 't' -> 4
        '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2
        'f', 'k', '(', ')', '*', '<', '>', '"', '{', '}' -> 5
        'l', '`' -> 3
        '@', '~' -> 7
        else -> 6
    }
}
