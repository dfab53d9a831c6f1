package com.allavel.launcher.features.safety

import com.allavel.launcher.game.launch.SessionIdRedactor

/**
 * Best-effort redaction for diagnostics text that may be shared for support.
 * It cannot catch everything and must not be presented as a guarantee.
 *
 * Every redaction is a pure string transform. Credentials are redacted first
 * by [SessionIdRedactor], so the structured-ID rules below never mangle a
 * token's parts. Then paths, e-mails, ids, UUIDs, identity launch args and
 * IP addresses are masked, and finally the user, computer and extra names.
 */
internal class SupportRedactor(
    names: Collection<String> = emptyList(),
    userName: String? = System.getProperty("user.name"),
    computerName: String? = System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME"),
) {
    // Names are trimmed, and names shorter than 3 chars are skipped: they
    // would match inside ordinary words. Longer names go first so a shorter
    // name can't split a longer one.
    private val words: List<Pair<Regex, String>> = buildList {
        userName?.trim()?.let { if (it.length >= 3) add(word(it) to "<user>") }
        computerName?.trim()?.let { if (it.length >= 3) add(word(it) to "<pc>") }
        names.map { it.trim() }.filter { it.length >= 3 }.distinct()
            .sortedByDescending { it.length }
            .forEach { add(word(it) to "<name>") }
    }

    fun redact(text: String): String {
        var out = SessionIdRedactor.redactCredentials(text)
        // Keep the path up to the user directory root; only the following
        // path segment is the identifying part.
        out = USER_DIR.replace(out) { it.groupValues[1] + "<user>" }
        // E-mails are masked before the name rules, so a user name inside an address goes with the
        // whole address.
        out = EMAIL.replace(out, "<email>")
        out = ACCOUNT_ID.replace(out, "<account>")
        out = UUID_DASHED.replace(out, "<uuid>")
        out = UUID_PLAIN.replace(out, "<uuid>")
        // Launch args carrying identity or tokens: keep the flag, redact the value.
        out = ARGS.replace(out) { it.groupValues[1] + "<redacted>" }
        // Only the first non-space run after the prefix is replaced, so "Setting user: Alex"
        // becomes "Setting user: <player>".
        out = SETTING_USER.replace(out) { it.groupValues[1] + "<player>" }
        // Kept addresses and dotted shapes with an octet over 255 stay.
        out = IPV4.replace(out) {
            if (it.value in KEEP_IPS || it.groupValues.drop(1).any { p -> (p.toIntOrNull() ?: 999) > 255 }) it.value
            else "<ip>"
        }
        // Masked when it contains a letter or `::`, or has all seven colons;
        // shorter all-digit colon runs (such as timestamps) stay.
        out = IPV6.replace(out) {
            val v = it.value
            when {
                v.any { c -> c.isLetter() } || "::" in v -> "<ip>"
                // A time such as 12:30:45 has two colons and no letter, so it is kept;
                // 1:2:3:4:5:6:7:8 has seven colons and is masked.
                v.count { c -> c == ':' } < 7 -> v
                else -> "<ip>"
            }
        }
        // Runs last, after every structured rule, in the longest-first order built in the
        // constructor.
        for ((re, repl) in words) out = re.replace(out, repl)
        return out
    }

    companion object {
        // Path prefix up to and including the user directory root; the
        // segment after it (the account name) is replaced.
        private val USER_DIR = Regex(
            """((?:[A-Za-z]:)?(?:\\\\|\\|/)(?:Users|home|Documents and Settings)(?:\\\\|\\|/))[^\\/:*?"<>|\r\n]+""",
            RegexOption.IGNORE_CASE,
        )

        private val EMAIL = Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}""")

        // Backend account ids: `user_` + 10-64 alphanumeric chars.
        private val ACCOUNT_ID = Regex("""\buser_[A-Za-z0-9]{10,64}\b""")

        // Dashed UUIDs of either case, and dashless lowercase ones.
        private val UUID_DASHED = Regex("""\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\b""")
        /**
         * Only lowercase is matched here, so a 32-char uppercase hex run is left as written.
         */
        private val UUID_PLAIN = Regex("""\b[0-9a-f]{32}\b""")

        // A double-quoted value ends at the closing quote; otherwise the
        // value runs to the next whitespace.
        private val ARGS = Regex("""(--(?:username|uuid|xuid|clientId|accessToken)[ =])("[^"]*"|\S+)""", RegexOption.IGNORE_CASE)
        private val SETTING_USER = Regex("""(Setting user: )\S+""")

        // The lookarounds keep dotted shapes with more than four components
        // (such as version numbers) from matching.
        private val IPV4 = Regex("""(?<![\d.])(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?![\d.])""")
        /**
         * Groups may be empty, so "::1" matches; at least two colons are needed, which leaves a
         * single h:mm pair alone.
         */
        private val IPV6 = Regex("""(?<![0-9A-Fa-f:])[0-9A-Fa-f]{0,4}(?::[0-9A-Fa-f]{0,4}){2,7}(?![0-9A-Fa-f:])""")

        // Loopback and bind-all addresses identify no one.
        private val KEEP_IPS = setOf("127.0.0.1", "0.0.0.0")

        // Case-insensitive whole-word match; letters, digits and underscore
        // count as word characters.
        private fun word(s: String) = Regex("(?<![\\p{L}\\p{N}_])" + Regex.escape(s) + "(?![\\p{L}\\p{N}_])", RegexOption.IGNORE_CASE)

        /**
         * Privacy-floor subset: masks e-mail addresses and the user name
         * (names shorter than 3 chars are skipped), leaving everything else
         * intact so the text stays diagnosable. Pure (testable).
         */
        fun redactIdentity(text: String, userName: String? = System.getProperty("user.name")): String {
            // A name that is blank or shorter than 3 chars after trimming leaves the text
            // unchanged apart from e-mails.
            val n = userName?.trim()
            var out = EMAIL.replace(text, "<email>")
            if (n != null && n.length >= 3) out = word(n).replace(out, "<user>")
            return out
        }
    }
}
