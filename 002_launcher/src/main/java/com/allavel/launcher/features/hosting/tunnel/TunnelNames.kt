package com.allavel.launcher.features.hosting.tunnel

/**
 * Hostname rules for claimed tunnel names. Subdomain labels are limited to
 * `[a-z0-9-]` and must be 3 to 32 characters long.
 */
object TunnelNames {
    const val DEFAULT_RELAY = ""

    const val CONTROL_PORT = 7000

    /**
     * Retired relay addresses. A relay setting is legacy if it equals one of these
     * or if its host portion matches one of their hosts (any port).
     */
    val LEGACY_RELAYS = setOf("selfhosted.tunnelhost.example:7000", "tunnel.tunnelhost-legacy.example:7000")
    private val LEGACY_HOSTS = setOf("selfhosted.tunnelhost.example", "tunnel.tunnelhost-legacy.example")

    /** True if [relay] is (or embeds) one of the retired relays. */
    fun isLegacyRelay(relay: String): Boolean {
        val clean = relay.trim().lowercase().trimEnd('.')
        if (clean in LEGACY_RELAYS) return true
        // If the address cannot be parsed, the whole cleaned string is compared as a host. The
        // host also has a trailing dot removed, because the earlier trim only reaches the end of
        // the full string, not a dot before a port.
        val host = runCatching { TunnelClient.parseAddress(clean).first }.getOrDefault(clean)
        return host.trimEnd('.') in LEGACY_HOSTS
    }

    /** Default domain for [hostname] (server lives at `<name>.<domain>`). */
    const val RELAY_DOMAIN = "r.tunnelhost.example"

    const val MIN_LENGTH = 3
    const val MAX_LENGTH = 32

    private val pattern = Regex("^[a-z0-9][a-z0-9-]{1,30}[a-z0-9]$") // 3–32 chars, no edge hyphen
    val RESERVED_PATTERN = Regex("^(nyc|sfo|ams|sgp|lon|fra|tor|blr|syd|atl)[0-9]*$") // region-code labels
    val RESERVED =
        setOf(
            "www",
            "api",
            "admin",
            "relay",
            "tunnel",
            "tunnels",
            "mail",
            "smtp",
            "imap",
            "pop",
            "ftp",
            "ns",
            "ns1",
            "ns2",
            "dns",
            "status",
            "health",
            "healthz",
            "metrics",
            "selfhosted",
            "allavel",
            "launcher",
            "panel",
            "cloud",
            "support",
            "help",
            "docs",
            "root",
            "localhost",
            "play",
            "mc",
            "minecraft",
            "test",
            "dev",
            "staging",
            "app",
            "auth",
            "login",
            "account",
            "billing",
            "static",
            "cdn",
            "assets",
            "edge",
            "sites",
            "web",
            "web-fallback",
            "website",
            "relays",
            "node",
            "nodes",
            "official",
            "security",
            "abuse",
            "postmaster",
            "hostmaster",
            "webmaster",
            "noc",
            "email",
            "ns3",
            "ns4",
            "acme",
            "allavel-relay",
            "allavel-cloud",
        )

    enum class Problem { TOO_SHORT, TOO_LONG, CHARACTERS, EDGE_HYPHEN, RESERVED }

    /** Why [name] is unusable, or `null` if it is a valid, non-reserved label. */
    fun problem(name: String): Problem? =
        when {
            // Length is checked before characters, so an over-long name with bad characters
            // reports TOO_LONG.
            name.length < MIN_LENGTH -> Problem.TOO_SHORT
            name.length > MAX_LENGTH -> Problem.TOO_LONG
            name.any { it !in 'a'..'z' && it !in '0'..'9' && it != '-' } -> Problem.CHARACTERS
            // Length and characters have already passed here, so a pattern miss can only come from
            // a leading or trailing hyphen.
            !pattern.matches(name) -> Problem.EDGE_HYPHEN
            // Labels with "--" in the third and fourth positions, as in "xn--", look like IDN
            // A-labels, so "ab--c" is rejected even though the pattern accepts it.
            name.length >= 4 && name.substring(2, 4) == "--" -> Problem.EDGE_HYPHEN // IDN A-label prefix
            name in RESERVED || name.matches(RESERVED_PATTERN) -> Problem.RESERVED
            else -> null
        }

    fun isValid(name: String): Boolean = problem(name) == null

    fun normalize(input: String): String = input.trim().lowercase()

    /**
     * A subdomain derived from a free server [serverName]: lowercase, non-`[a-z0-9]` → `-`,
     * collapse runs, trim edge hyphens, cap at 32. Too-short and reserved results get a
     * `-server` suffix.
     */
    fun suggest(serverName: String): String {
        // For example, "My Server!" becomes "my-server" and "A" becomes "a-server". Cutting to 32
        // can leave a trailing hyphen, which is why the string is trimmed a second time.
        val base =
            serverName
                .lowercase()
                .map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }
                .joinToString("")
                .replace(Regex("-+"), "-")
                .trim('-')
                .take(MAX_LENGTH)
                .trim('-')
                .let { if (it.length < MIN_LENGTH) (it + "-server").trim('-') else it }
                .let { if (it.length >= 4 && it.substring(2, 4) == "--") it.replace("--", "-") else it }
        // Reserved bases such as "admin" or "fra2" become "admin-server" and "fra2-server".
        val candidate =
            if (base in RESERVED || base.matches(RESERVED_PATTERN)) {
                "$base-server"
            } else {
                base
            }
        // A base that is already 32 long goes over the limit once the suffix is added, so it is
        // cut again and its edge hyphens trimmed.
        return candidate.take(MAX_LENGTH).trim('-')
    }

    /** Full hostname for a claimed name. */
    fun hostname(
        name: String,
        domain: String = RELAY_DOMAIN,
    ): String = "$name.$domain"
}
