package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * The Microsoft OAuth redirect contract.
 *
 * Microsoft's authorize endpoint redirects to
 * `https://login.live.com/oauth20_desktop.srf?code=…&state=…`; the authorization code rides in the
 * query string (or fragment, depending on response mode). This validates that URL before anything
 * reads the code, and rejects anything that isn't a plain `https`/`login.live.com`/default-port URL
 * on that exact path — no userinfo, no lookalike hosts.
 */
object MsaRedirect {
    private const val HOST = "login.live.com"
    private const val PATH = "/oauth20_desktop.srf"

    fun isRedirect(url: String?): Boolean {
        // A null or unparsable URL yields false rather than throwing.
        val uri = runCatching { URI(url.orEmpty().trim()) }.getOrNull() ?: return false
        // Path is compared raw and case-sensitive, so encoded or trailing-slash variants fail;
        // port -1 means none was given.
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(HOST, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawUserInfo == null &&
            uri.rawPath == PATH
    }

    /**
     * Extracts the authorization code from [url] (query, else fragment), verifying [expectedState]
     * first. Throws [IllegalArgumentException] on a non-redirect URL, and [UserFacingException] on an
     * OAuth `error`, a state mismatch, or a missing code.
     */
    fun code(url: String, expectedState: String): String {
        require(isRedirect(url)) { "Not the Microsoft sign-in redirect" }
        val params = params(url)
        params["error"]?.let { error ->
            if (error == "access_denied") throw UserFacingException(UiText.of(MsaStrings.declined))
            throw UserFacingException(
                UiText.of(MsaStrings.oauthFailed, params["error_description"]?.take(200) ?: error)
            )
        }
        // The redirect must carry `state` and it must round-trip exactly (CSRF). Reject a
        // missing state the same as a wrong one so a crafted redirect URL without `state`
        // can't slip its `code` past verification.
        val state = params["state"]
        // isEqual's running time doesn't depend on where the first differing byte sits.
        if (state == null || !MessageDigest.isEqual(state.toByteArray(), expectedState.toByteArray()))
            throw UserFacingException(UiText.of(MsaStrings.stateMismatch))
        return params["code"]?.takeIf { it.isNotBlank() }
            ?: throw UserFacingException(UiText.of(MsaStrings.oauthFailed, "no authorization code"))
    }

    /** Percent-decodes the query + fragment parameters of [url]; the first occurrence of a name wins. */
    internal fun params(url: String): Map<String, String> {
        val uri = URI(url)
        val out = linkedMapOf<String, String>()
        listOfNotNull(uri.rawQuery, uri.rawFragment).forEach { raw ->
            raw.split('&').filter { it.isNotEmpty() }.forEach { pair ->
                val id = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
                // A pair without '=' gets an empty value, so a bare code is rejected as blank
                // below.
                val value = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
                // Query is read before fragment, so a query value beats the fragment's, and a
                // repeated state or code can't replace the first.
                out.putIfAbsent(id, value)
            }
        }
        return out
    }
}
