package com.allavel.launcher.auth.microsoft

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest

/**
 * Recognises the Microsoft desktop redirect URI and pulls the one-time code out of
 * it, so window code never has to parse one.
 */
object MsaRedirect {
    /** The fixed host Microsoft redirects to after sign-in. */
    private const val HOST = "login.live.com"

    /** The desktop redirect path the Live OAuth flow returns to. */
    private const val PATH = "/oauth20_desktop.srf"

    /**
     * True for the Microsoft live-login desktop redirect
     * (`https://login.live.com/oauth20_desktop.srf`). Parsed strictly, so lookalike
     * hosts and credentialed URLs that fool a substring check do not match.
     */
    fun isRedirect(url: String?): Boolean {
        // A null, blank or unparseable URL is never a redirect. A URI without a host fails the
        // host check.
        val uri = runCatching { URI(url?.trim() ?: "") }.getOrNull() ?: return false
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(HOST, ignoreCase = true) &&
            (uri.port == -1 || uri.port == 443) &&
            uri.rawUserInfo == null &&
            uri.rawPath == PATH
    }

    /**
     * Extract the authorization code, rejecting the callback unless its state
     * matches [expectedState]. Throws [UserFacingException] with a translatable
     * message on an OAuth error, a state mismatch or when no code is present.
     * Rejects anything that is not the desktop redirect rather than guessing.
     */
    fun code(url: String, expectedState: String): String {
        // This throws IllegalArgumentException, not UserFacingException, so callers should check
        // isRedirect first.
        require(isRedirect(url)) { "Not the Microsoft sign-in redirect" }
        val params = params(url)
        params["error"]?.let { error ->
            if (error == "access_denied") {
                // A user cancelling gets its own message instead of the generic OAuth failure.
                throw UserFacingException(UiText.of(MsaStrings.declined))
            }
            // The server-supplied description is cut to 200 characters before it reaches the UI.
            val detail = params["error_description"]?.take(200) ?: error
            throw UserFacingException(UiText.of(MsaStrings.oauthFailed, detail))
        }
        val returnedState = params["state"]
        // Constant-time comparison. A missing state is rejected outright.
        if (returnedState == null || !MessageDigest.isEqual(
                returnedState.toByteArray(Charsets.UTF_8),
                expectedState.toByteArray(Charsets.UTF_8),
            )
        ) {
            throw UserFacingException(UiText.of(MsaStrings.stateMismatch))
        }
        // An empty or blank code counts as absent.
        return params["code"]?.takeIf { it.isNotBlank() }
            ?: throw UserFacingException(UiText.of(MsaStrings.oauthFailed, "no authorization code"))
    }

    /**
     * The OAuth parameters of the callback in arrival order, parsed from the query
     * and the fragment. They are decoded exactly once; decoding after the fact could
     * turn a literal `%` that was inside another value into a fresh escape. The
     * first occurrence of a key wins, so neither part can shadow the other.
     */
    internal fun params(url: String): Map<String, String> {
        val uri = URI(url)
        val decoded = LinkedHashMap<String, String>()
        // The query is read before the fragment, so on a duplicate key the query value is kept.
        // For example, "?state=a#state=b" yields "a".
        for (part in listOfNotNull(uri.rawQuery, uri.rawFragment)) {
            for (pair in part.split('&').filter { it.isNotEmpty() }) {
                // A pair without '=' gives that key an empty value. URLDecoder also turns '+' into
                // a space.
                val key = URLDecoder.decode(pair.substringBefore('='), Charsets.UTF_8)
                val value = URLDecoder.decode(pair.substringAfter('=', ""), Charsets.UTF_8)
                decoded.putIfAbsent(key, value)
            }
        }
        return decoded
    }
}
