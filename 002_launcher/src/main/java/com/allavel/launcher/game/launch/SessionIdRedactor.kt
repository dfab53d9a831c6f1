package com.allavel.launcher.game.launch

/**
 * Caviarde les jetons de session et les identifiants d'authentification dans du texte.
 */
object SessionIdRedactor {

    fun redact(text: String): String {
        // Fast path: without these markers no pattern below can match, so the text is returned
        // unchanged and no regex runs.
        if (!text.contains("token", ignoreCase = true) &&
            !text.contains("--") && !text.contains("Session ID")
        ) return text
        // Must run before sessionIs, whose lookahead skips values this step has already rewritten.
        var out = sessionId.replace(text, "token:<redacted>:")
        out = secretArgs.replace(out) { it.groupValues[1] + "<redacted>" }
        out = sessionIs.replace(out) { it.groupValues[1] + "<redacted>" }
        return out
    }

    /**
     * [redact] plus les paramètres OAuth, les champs secrets JSON, les en-têtes d'authentification
     * et les jetons JWT / MSA.
     */
    fun redactCredentials(text: String): String {
        var out = redact(text)
        // oauthParams needs '=' and secretJson needs '"', so both are skipped when neither
        // character is present.
        if ('=' in out || '"' in out) {
            out = oauthParams.replace(out) { it.groupValues[1] + "<redacted>" }
            out = secretJson.replace(out) { it.groupValues[1] + "\"<redacted>\"" }
        }
        if ("XBL3.0" in out) out = xbl3.replace(out, "XBL3.0 x=<redacted>")
        if (out.contains("bearer", ignoreCase = true)) out = bearer.replace(out) { it.groupValues[1] + "<redacted>" }
        if ("eyJ" in out) out = jwt.replace(out, "<redacted-jwt>")
        // Cheap prefilter only; the regex also needs a word boundary and at least 80 more token
        // characters.
        if ("Ew" in out) out = msaToken.replace(out, "<redacted>")
        return out
    }

    /**
     * [redactCredentials] puis remplacement du dossier personnel de l'utilisateur par `~`,
     * sous chacune de ses formes.
     */
    fun forExport(text: String): String {
        var out = redactCredentials(text)
        for (home in homeForms) {
            if (out.contains(home, ignoreCase = true)) {
                out = out.replace(home, "~", ignoreCase = true)
            }
        }
        return out
    }

    /**
     * [redact] sur octets. Le décodage Latin-1 est inversible : les octets non ASCII sont
     * conservés tels quels.
     */
    fun redactBytes(bytes: ByteArray): ByteArray {
        val text = String(bytes, Charsets.ISO_8859_1)
        val red = redact(text)
        // Returns the same array when nothing was redacted, so no re-encoding is done in that
        // case.
        return if (red == text) bytes else red.toByteArray(Charsets.ISO_8859_1)
    }

    // Session ID au format `token:<jeton>:`.
    private val sessionId = Regex("""token:[A-Za-z0-9._\-]{16,}:""")

    // `--accessToken X`, `--xuid X`, `--clientId X` (arguments du jeu, en clair dans la ligne de commande).
    // Le séparateur `[ =]` est capturé et conservé.
    private val secretArgs = Regex(
        """(--(?:accessToken|xuid|clientId)[ =])("[^"]*"|\S+)""",
        RegexOption.IGNORE_CASE,
    )

    // `Session ID is …` dont la valeur n'a pas déjà été caviardée.
    private val sessionIs = Regex("""(Session ID is )(?!token:<redacted>)[^)\s]+""")


    /** Paramètres OAuth dans une URL de redirection / d'autorisation. */
    private val oauthParams = Regex(
        """([?&#](?:code|access_token|refresh_token|id_token|device_code|code_verifier|client_secret)=)[^&\s"'#]+""",
        RegexOption.IGNORE_CASE,
    )

    /** Champs secrets d'un corps d'auth MSA / Xbox / Minecraft, en JSON. */
    private val secretJson = Regex(
        """("(?:access_token|refresh_token|id_token|device_code|user_code|code|code_verifier|""" +
            """Token|AccessToken|DeviceToken|TitleToken|UserToken|identityToken|RpsTicket|xtoken)""" +
            """"\s*:\s*)"[^"]*"""",
    )

    /** En-tête `Authorization: XBL3.0 x={uhs};{jeton}`. */
    private val xbl3 = Regex("""XBL3\.0 x=[^;\s"]*;[^\s"]+""")

    /** En-têtes `Authorization: Bearer …`. */
    private val bearer = Regex("""(Bearer\s+)[A-Za-z0-9._~+/=\-]{8,}""", RegexOption.IGNORE_CASE)

    /** Jetons JWT (préfixe `eyJ`, trois parties séparées par des points). */
    private val jwt = Regex("""eyJ[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]{8,}\.[A-Za-z0-9_\-]*""")

    /** Jetons MSA opaques commençant par `Ew`. */
    private val msaToken = Regex("""\bEw[A-Za-z0-9+/]{80,}={0,2}""")

    /**
     * Formes du dossier personnel : brute, avec barres obliques, avec barres obliques inverses,
     * et échappée JSON. Triées du plus long au plus court.
     */
    private val homeForms: List<String> by lazy {
        // Trailing separators are trimmed so "/home/u/" still matches "/home/u" in text.
        val home = System.getProperty("user.home")?.trimEnd('/', '\\')
        // A missing home, or one under 4 characters after trimming (for example "/" becomes
        // empty), disables replacement, so a short root path is never turned into "~" everywhere.
        if (home == null || home.length < 4) {
            emptyList()
        } else {
            listOf(
                home,
                home.replace('\\', '/'),
                home.replace('/', '\\'),
                home.replace("\\", "\\\\"),
            ).distinct().sortedByDescending { it.length }
        }
    }
}
