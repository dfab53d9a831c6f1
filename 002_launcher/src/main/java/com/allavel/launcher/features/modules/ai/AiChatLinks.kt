package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.ui.richtext.RichTextRendering

/**
 * Trusted-host policy for links in AI chat. Only these hosts (and their
 * subdomains) are trusted.
 */
object AiChatLinks {
    private val TRUSTED_HOSTS = listOf("modrinth.com", "launcher.example")

    /** True only for an https URL whose host is an exact trusted host or one of its subdomains. */
    fun trusted(url: String): Boolean {
        // An unparsable URL is untrusted.
        val uri = runCatching { java.net.URI(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https") return false
        if (uri.userInfo != null) return false
        // -1 means no explicit port; only an explicit 443 is also allowed.
        if (uri.port != -1 && uri.port != 443) return false
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        // The leading dot stops "evilmodrinth.com" from matching "modrinth.com".
        return TRUSTED_HOSTS.any { host == it || host.endsWith(".$it") }
    }

    /** The trusted links a chat [markdown] intends, reusing the shared rich-text allowlist. */
    fun allowed(markdown: String): Set<String> =
        (RichTextRendering.allowlistOf(markdown).links ?: emptySet()).filterTo(mutableSetOf()) { trusted(it) }
}
