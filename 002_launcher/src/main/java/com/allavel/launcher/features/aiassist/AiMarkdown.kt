package com.allavel.launcher.features.aiassist

import com.allavel.launcher.features.aiassist.translate.MarkdownShield
import com.allavel.launcher.ui.richtext.LinkAllowlist
import com.allavel.launcher.ui.richtext.RichTextRendering

/**
 * Works out which link targets the model's markdown actually produces as clickable links, and turns AI output
 * into plain text in which no link can form.
 */
object AiMarkdown {
    /**
     * Parses [markdown], keeps what is renderable under [allow], and returns the two sets of link targets
     * the rendering produces.
     */
    fun rendered(
        markdown: String,
        allow: LinkAllowlist = LinkAllowlist.unrestricted,
    ): Pair<Set<String>, Set<String>> {
        val ast = RichTextRendering.parseMarkdown(markdown)
        // The first set holds inline link targets, the second link-definition targets.
        return RichTextRendering.links(RichTextRendering.renderable(ast, allow))
    }

    /** All link targets [markdown] produces as clickable links under the unrestricted allowlist. */
    fun urls(markdown: String): Set<String> {
        val (inline, defs) = rendered(markdown)
        return inline + defs
    }

    /** The allowlist derived from the [original] text. */
    fun allowlistFor(original: String): LinkAllowlist = RichTextRendering.allowlistOf(original)

    /**
     * The human-readable plain text the AI model wrote. Restores the protected shields and trims the edges, then
     * backslash-escapes inline-markdown syntax. If the escaped text still produces links, all such syntax is
     * stripped instead, so no clickable link can form from the output.
     */
    fun plainText(aiText: String): String {
        val clean = MarkdownShield.restore(aiText, emptyList()).first.trim()
        // Escapes each syntax character, e.g. "[a](b)" becomes "\[a\](b)".
        val noSyntax = markdownSyntax.replace(clean) { "\\${it.value}" }
        // The fallback strips from clean, not from the escaped text, so no backslashes remain,
        // e.g. "[a](b)" becomes "a(b)".
        return if (urls(noSyntax).isEmpty()) noSyntax else markdownSyntax.replace(clean, "")
    }

    /** Inline-markdown syntax to escape (URL-preserving): backslash, brackets, angle brackets, `&`, `!`, backticks. */
    private val markdownSyntax = Regex("""[\\\[\]<>&!`]""")
}
