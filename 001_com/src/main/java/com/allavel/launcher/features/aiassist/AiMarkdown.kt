package com.allavel.launcher.features.aiassist

import com.allavel.launcher.features.aiassist.translate.MarkdownShield
import com.allavel.launcher.ui.richtext.LinkAllowlist
import com.allavel.launcher.ui.richtext.RichTextRendering

/**
 * Markdown helpers for AI text: link extraction through the shared rich-text renderer
 * and plain-text escaping.
 */
object AiMarkdown {

    /**
     * Parses [markdown], gates its links against [allow], and returns the link sets that
     * remain in the renderable tree.
     */
    fun rendered(
        markdown: String,
        allow: LinkAllowlist = LinkAllowlist.Unrestricted,
    ): Pair<Set<String>, Set<String>> = RichTextRendering.links(
        RichTextRendering.renderable(
            RichTextRendering.parseMarkdown(markdown),
            allow,
        ),
    )

    /** Every link still present after rendering with an unrestricted allowlist. */
    fun urls(markdown: String): Set<String> {
        val (l, i) = rendered(markdown)
        return l + i
    }

    /** Allowlist precedence, in one place (see [RichTextRendering.allowlistOf]). */
    fun allowlistFor(original: String): LinkAllowlist = RichTextRendering.allowlistOf(original)

    /**
     * Restores shielded text, then escapes markdown syntax characters so the result renders
     * as plain text. If the escaped text still yields links, the syntax characters are
     * removed instead.
     */
    fun plainText(aiText: String): String {
        val unshielded = MarkdownShield.restore(aiText, emptyList()).first.trim()
        // Each matched character gets a backslash, e.g. "[a](b)" becomes "\[a\](b)".
        val escaped = MARKDOWN_SYNTAX.replace(unshielded) { "\\${it.value}" }
        return when {
            // If escaping still leaves links, the syntax characters are deleted instead, e.g.
            // "[a](b)" becomes "a(b)".
            urls(escaped).isNotEmpty() -> MARKDOWN_SYNTAX.replace(unshielded, "")
            else -> escaped
        }
    }

    /**
     * Matches backslash, square brackets, angle brackets, ampersand, exclamation mark and
     * backtick. Backslash is included so existing backslashes are escaped too.
     */
    private val MARKDOWN_SYNTAX = Regex("[\\\\\\[\\]<>&!`]")
}
