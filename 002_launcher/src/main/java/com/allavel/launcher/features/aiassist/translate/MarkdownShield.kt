package com.allavel.launcher.features.aiassist.translate

/**
 * Preserves Markdown through translation: the links, code, and HTML
 * that translation must not touch are literally hidden from the translating model, then put
 * back afterwards. Also splits prose into chunks of bounded size.
 */
object MarkdownShield {

    data class Shielded(
        val text: String,
        val tokens: List<String>,
        /** Indices of the tokens that stand for a link *target*. */
        val targets: Set<Int> = emptySet(),
    )

    private val fenced = Regex("""(?ms)^[ \t]*(```|~~~).*?^[ \t]*\1[ \t]*$""")
    private val comment = Regex("(?s)<!--.*?-->")
    private val image = Regex("""!\[[^\]\n]*\]\([^)\n]*\)""")
    private val inlineCode = Regex("""`[^`\n]+`""")
    // Raw HTML and autolinks.
    private val htmlTag = Regex("""</?[A-Za-z][^<>]*>|<https?://[^<>\s]+>""")
    // Whole `[ref]: url` lines, hidden entirely so label and address stay together.
    private val refDefinition = Regex("""(?m)^[ \t]{0,3}\[[^\]\n]+\]:[ \t]*\S+.*$""")
    // The *target* of an inline link. The link label stays translatable.
    private val linkTarget = Regex("""\]\(([^)\n]*)\)""")
    // Bare URLs and e-mail addresses are hidden as they are.
    private val bareUrl =
        Regex("""(?i)\b(?:https?://|www\.)[^\s<>()\[\]]+""")
    private val email =
        Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9\-]+(?:\.[A-Za-z0-9\-]+)*\.[A-Za-z]{2,}""")

    /**
     * Spaces the model may insert inside the brackets are tolerated, so `⟦ 3 ⟧` still restores
     * token 3.
     */
    private val tokenRe = Regex("""⟦\s*(\d{1,5})\s*⟧""")

    /** Hides code, tags, and targets; everything human-readable stays for translation. */
    fun shield(source: String): Shielded {
        val tokens = ArrayList<String>()
        /**
         * Each entry is tokens.size read just before tokenFor appends, which is the index the new
         * token gets.
         */
        val targets = HashSet<Int>()

        fun hide(text: String, re: Regex, keep: (MatchResult) -> String = { tokenFor(tokens, it.value) }): String =
            re.replace(text) { keep(it) }

        /**
         * Line ends are normalized so the line-anchored patterns and the "\n\n" paragraph split
         * see only "\n".
         */
        var t = source.replace("\r\n", "\n")
        /**
         * Fenced code is hidden first so that links, tags and URLs inside it go into one token and
         * are not tokenized separately.
         */
        t = hide(t, fenced)
        t = hide(t, comment)
        t = hide(t, image)
        t = hide(t, inlineCode)
        t = hide(t, htmlTag)
        t = hide(t, refDefinition)
        // Keep the label visible (translatable), tokenize only the target, and remember which
        // token that is so restore() only puts it back inside a link target.
        t = hide(t, linkTarget) { m ->
            targets += tokens.size
            "](${tokenFor(tokens, m.groupValues[1])})"
        }
        // Bare URLs are replaced by their token **in place** and not counted into a target:
        // `See https://example.com for more` still reads in the right order around the URL, but
        // to the model the address is only `⟦0⟧`.
        t = hide(t, bareUrl)
        t = hide(t, email)
        return Shielded(t, tokens, targets)
    }

    private fun tokenFor(tokens: MutableList<String>, original: String): String {
        tokens += original
        // The token number is the list position, so the third value hidden becomes `⟦2⟧`.
        return "⟦${tokens.size - 1}⟧"
    }

    /**
     * Puts tokens back. Each token is restored at most once, and target tokens only inside a
     * link target, other tokens only outside one. Returns the text and the number of tokens
     * that were not restored.
     */
    fun restore(translated: String, shielded: Shielded): Pair<String, Int> =
        restore(translated, shielded.tokens, shielded.targets)

    fun restore(translated: String, tokens: List<String>, targets: Set<Int> = emptySet()): Pair<String, Int> {
        var t = translated
        // Markup the model wrote itself: reference definitions go, images and links keep only
        // their label.
        t = aiRefDefinition.replace(t, "")
        t = aiImage.replace(t) { it.groupValues[1] }
        t = aiLink.replace(t) { it.groupValues[1] }
        // Every tag in the output is removed, because the original tags come back only through
        // their tokens.
        t = htmlTag.replace(t, "")
        // URLs and script schemes in the output did not come from a token, so they are dropped;
        // the original ones come back only through their tokens.
        t = bareUrl.replace(t, "")
        t = aiScheme.replace(t, "")
        val seen = HashSet<Int>()
        // The lambda reads t as it was before this replace, so m.range indexes into that same
        // string.
        t = tokenRe.replace(t) { m ->
            val i = m.groupValues[1].toIntOrNull()
            // Whether the token sits inside a link target, `](⟦n⟧)`.
            val inTarget = t.substring(0, m.range.first).trimEnd().endsWith("](") &&
                t.substring(m.range.last + 1).trimStart().startsWith(")")
            // Put back each valid token only once, and only where tokens of its kind belong;
            // anything else is dropped.
            if (i != null && i in tokens.indices && i !in seen && inTarget == i in targets) {
                // A token the model repeated is restored only at its first valid spot.
                seen += i
                tokens[i]
            } else ""
        }
        // A target token that was dropped above leaves `[label]()`; this keeps only the label, so
        // it has to run after the token pass.
        t = emptyLink.replace(t) { it.groupValues[1] }
        // Counts the tokens never put back. For example, 5 tokens with 3 restored gives 2.
        return t to (tokens.size - seen.size)
    }

    /**
     * Splits [text] into chunks of at most [maxChars], joining paragraphs with blank lines.
     * Oversized paragraphs are split by lines, and oversized lines by length.
     */
    fun chunks(text: String, maxChars: Int): List<String> {
        val out = ArrayList<String>()
        val current = StringBuilder()

        fun flush() {
            if (current.isNotEmpty()) {
                out += current.toString()
                current.setLength(0)
            }
        }

        fun pieces(block: String): List<String> =
            if (block.length <= maxChars) {
                listOf(block)
            } else if ('\n' in block) {
                // Lines still longer than maxChars are cut by length, then all lines are repacked
                // with "\n".
                pack(block.split('\n').flatMap { pieces(it) }, maxChars, "\n")
            } else {
                // maxChars must be positive, because chunked rejects zero.
                block.chunked(maxChars)
            }

        // Empty text leaves current empty, so the result is an empty list.
        for (paragraph in text.split("\n\n")) {
            for (piece in pieces(paragraph)) {
                // The 2 is the "\n\n" joiner. With maxChars 10, current length 5 and piece length
                // 4, the total is 11, so the chunk is flushed.
                if (current.isNotEmpty() && current.length + 2 + piece.length > maxChars) {
                    flush()
                }
                if (current.isNotEmpty()) {
                    current.append("\n\n")
                }
                current.append(piece)
            }
        }
        flush()
        return out
    }

    /** Joins [parts] with [sep] into as few strings of at most [max] characters as possible. */
    private fun pack(parts: List<String>, max: Int, sep: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        for (p in parts) {
            if (sb.isNotEmpty() && sb.length + sep.length + p.length > max) {
                out += sb.toString()
                sb.setLength(0)
            }
            if (sb.isNotEmpty()) {
                sb.append(sep)
            }
            sb.append(p)
        }
        if (sb.isNotEmpty()) {
            out += sb.toString()
        }
        return out
    }

    // Markdown link/image markup written by the model. Its destination is the untrusted part;
    // javascript:/data: are caught separately by aiScheme.
    private val aiRefDefinition = Regex("""(?m)^[ \t]{0,3}\[[^\]\n]+\]:.*$""")
    private val aiImage = Regex("""!\[([^\]]*)\]\([^)]*\)""")
    // Links whose target is not a single token.
    private val aiLink = Regex("""\[([^\]]*)\]\((?!\s*⟦\d{1,5}⟧\s*\))[^)]*\)""")
    // Destination arrived as an emptied token (`[label](⟦0⟧)`); keep the label. Runs last.
    private val emptyLink = Regex("""\[([^\]]*)\]\(\s*\)""")
    // Script and other non-web schemes written by the model.
    private val aiScheme = Regex("""(?i)\b(?:javascript|data|vbscript|file|mailto):\S*""")
}
