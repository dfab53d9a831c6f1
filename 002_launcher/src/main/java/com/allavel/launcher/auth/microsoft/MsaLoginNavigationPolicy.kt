package com.allavel.launcher.auth.microsoft

import java.net.URI

/**
 * Decides where the Microsoft sign-in WebView may navigate.
 *
 * Only https pages on Microsoft account-flow hosts load in the sign-in window,
 * plus `about:blank`. Other http(s) pages are handed to the external browser;
 * anything else is blocked.
 */
object MsaLoginNavigationPolicy {
    /**
     * login.microsoftonline.com matches none of the suffixes below, so it must be listed here.
     */
    private val exactHosts = setOf(
        "login.live.com",
        "account.live.com",
        "login.microsoftonline.com",
    )

    private val domainSuffixes = listOf(
        "live.com",
        "microsoft.com",
        "xboxlive.com",
        "msftauth.net",
        "msauth.net",
        "msftauthimages.net",
        "msauthimages.net",
    )

    /**
     * Whether [host] is a Microsoft account-flow host the login may stay on.
     * Lookalike hosts are rejected by requiring a dot-boundary suffix match instead
     * of substring checks.
     */
    fun isAllowedHost(host: String): Boolean {
        // Case and one trailing root dot are ignored, so "LOGIN.LIVE.COM." counts as
        // login.live.com.
        val h = host.lowercase().trimEnd('.')
        if (h in exactHosts) return true
        // The dot boundary accepts "a.live.com" but rejects "evil-live.com" and
        // "live.com.evil.net".
        return domainSuffixes.any { suffix -> h == suffix || h.endsWith(".$suffix") }
    }

    /**
     * The decision for one navigation target. Allowed pages load in the sign-in
     * window; other http(s) pages open in the browser; anything malformed, with a
     * different scheme, without a host or with user info is blocked.
     */
    fun decide(url: String?): LoginNavigation {
        // A null URL becomes "", which parses with no scheme and is blocked.
        val trimmed = url?.trim() ?: ""
        if (trimmed.equals("about:blank", ignoreCase = true)) return LoginNavigation.ALLOW
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return LoginNavigation.BLOCK
        val scheme = uri.scheme?.lowercase()
        if (scheme != "https" && scheme != "http") return LoginNavigation.BLOCK
        val host = uri.host ?: return LoginNavigation.BLOCK
        if (uri.rawUserInfo != null) return LoginNavigation.BLOCK
        // Plain http or a port such as 8443 on an allowed host is opened externally, not loaded.
        val allowed = scheme == "https" &&
            (uri.port == -1 || uri.port == 443) &&
            isAllowedHost(host)
        return if (allowed) LoginNavigation.ALLOW else LoginNavigation.OPEN_EXTERNALLY
    }
}
