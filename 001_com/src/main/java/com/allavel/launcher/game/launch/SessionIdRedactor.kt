package com.allavel.launcher.game.launch

/**
 * Removes Minecraft session tokens and authentication credentials from raw process output and
 * diagnostic text.
 */
object SessionIdRedactor {
    /**
     * At least 16 token characters are required. The replacement's '<' and '>' fall outside the
     * character class, so a second pass leaves "token:<redacted>:" alone.
     */
    private val sessionId = Regex("""token:[A-Za-z0-9._\-]{16,}:""")

    // Redact the value after `--accessToken`, `--xuid` or `--clientId`, whatever its format.
    private val secretArgs = Regex("""(--(?:accessToken|xuid|clientId)[ =])(\"[^\"]*\"|\S+)""", RegexOption.IGNORE_CASE)

    // Crash reports print the session as "Session ID is <value>", which neither rule above reaches.
    // A value that is already our redaction marker is left alone, so the rule stays idempotent.
    private val sessionIs = Regex("""(Session ID is )(?!token:<redacted>)[^)\s]+""")

    // OAuth redirect URLs and form-encoded credential payloads can put the same secrets outside
    // Minecraft's argument list. Keep the parameter names because they explain what was redacted.
    private val oauthParams = Regex(
        """([?&#](?:code|access_token|refresh_token|id_token|device_code|code_verifier|client_secret)=)[^&\s"'#]+""",
        RegexOption.IGNORE_CASE,
    )

    // Credential fields in JSON payloads; the quoted key is kept, only the value is replaced.
    private val secretJson = Regex(
        """("(?:access_token|refresh_token|id_token|device_code|user_code|code|code_verifier|Token|AccessToken|DeviceToken|TitleToken|UserToken|identityToken|RpsTicket|xtoken)"\s*:\s*)"[^"]*"""",
    )

    // Xbox Live authorization header value.
    private val xbl3 = Regex("""XBL3\.0 x=[^;\s"]*;[^\s"]+""")
    private val bearer = Regex("""(Bearer\s+)[A-Za-z0-9._~+/=\-]{8,}""", RegexOption.IGNORE_CASE)
    /**
     * Three dot-separated segments starting with "eyJ". The last segment may be empty, so a token
     * without a signature still matches.
     */
    private val jwt = Regex("""eyJ[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]*""")

    // Microsoft access tokens start with `Ew`. Match only a long token-shaped run after it so
    // ordinary prose that merely starts with it is not redacted.
    private val msaToken = Regex("""\bEw[A-Za-z0-9+/]{80,}={0,2}""")

    /**
     * Computed once, on first export. A home shorter than 4 characters is skipped, and a missing
     * property gives an empty list. Either way no path is shortened, rather than replacing
     * something as short as a root. Longest forms come first so a doubled-backslash path is
     * replaced whole before a shorter form can match only part of it.
     */
    private val homeForms: List<String> by lazy {
        System.getProperty("user.home")
            ?.trimEnd('/', '\\')
            ?.takeIf { it.length >= 4 }
            ?.let { home ->
                listOf(home, home.replace('\\', '/'), home.replace('/', '\\'), home.replace("\\", "\\\\"))
                    .distinct()
                    .sortedByDescending { it.length }
            }
            .orEmpty()
    }

    /** Applies all session-token redaction rules to `text`. */
    fun redact(text: String): String =
        if (text.contains("token", ignoreCase = true) || "--" in text || "Session ID" in text) {
            // Every rule's match contains "token:", "--" or "Session ID", so text with none of
            // them is returned unchanged without running the regexes.
            text
                .replace(sessionId, "token:<redacted>:")
                .replace(secretArgs) { it.groupValues[1] + "<redacted>" }
                .replace(sessionIs) { it.groupValues[1] + "<redacted>" }
        } else {
            text
        }

    /**
     * Redacts canonical session tokens and common authentication credentials from diagnostic text.
     * Logs remain useful for networking and game diagnosis without retaining reusable Microsoft,
     * Xbox Live, or Minecraft credentials in a copied or exported report.
     */
    fun redactCredentials(text: String): String {
        // Each later rule runs only when its literal prefix is present. Every match of that rule
        // contains that text, so the checks only skip regexes that could not match.
        var partiallyRedacted = redact(text)
        // oauthParams matches need '=' and secretJson matches need '"'.
        if ('=' in partiallyRedacted || '"' in partiallyRedacted) {
            partiallyRedacted = partiallyRedacted
                .replace(oauthParams) { it.groupValues[1] + "<redacted>" }
                .replace(secretJson) { it.groupValues[1] + "\"<redacted>\"" }
        }
        if ("XBL3.0" in partiallyRedacted) {
            // The whole header value after "x=" is replaced, including the part before the
            // semicolon.
            partiallyRedacted = partiallyRedacted.replace(xbl3, "XBL3.0 x=<redacted>")
        }
        if (partiallyRedacted.contains("bearer", ignoreCase = true)) {
            partiallyRedacted = partiallyRedacted.replace(bearer) { it.groupValues[1] + "<redacted>" }
        }
        if ("eyJ" in partiallyRedacted) {
            partiallyRedacted = partiallyRedacted.replace(jwt, "<redacted-jwt>")
        }
        // Runs last, after Bearer values and JWTs are already replaced, so it only catches bare
        // tokens.
        if ("Ew" in partiallyRedacted) {
            partiallyRedacted = partiallyRedacted.replace(msaToken, "<redacted>")
        }
        return partiallyRedacted
    }

    /**
     * Prepares launch diagnostics for export. Credential redaction is combined with username
     * removal from filesystem paths by replacing this user's home directory prefix with `~`.
     */
    fun forExport(text: String): String {
        var cleaned = redactCredentials(text)
        for (home in homeForms) {
            // The case-insensitive match also catches the home path spelled with different letter
            // case.
            if (cleaned.contains(home, ignoreCase = true)) cleaned = cleaned.replace(home, "~", ignoreCase = true)
        }
        return cleaned
    }

    /**
     * Redacts raw bytes without decoding them as UTF-8 first.
     * ISO_8859_1 maps one byte to one char (a reversible, lossless transform), so any non-UTF-8
     * bytes pass through unchanged and are preserved exactly, avoiding U+FFFD replacement corruption.
     */
    fun redactBytes(bytes: ByteArray): ByteArray {
        val asText = String(bytes, Charsets.ISO_8859_1)
        val redacted = redact(asText)
        // When no rule matched, the same array instance is returned. Replacements are ASCII, so
        // re-encoding as ISO_8859_1 loses nothing.
        return if (redacted == asText) bytes else redacted.toByteArray(Charsets.ISO_8859_1)
    }
}
