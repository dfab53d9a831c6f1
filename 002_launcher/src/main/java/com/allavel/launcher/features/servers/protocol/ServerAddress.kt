package com.allavel.launcher.features.servers.protocol

/**
 * A parsed Minecraft server address (host, optional port).
 *
 * Accepts everything a server list or connect screen can produce:
 *  - `host`, `host:port`, `[2001:db8::1]`, `[2001:db8::1]:25566`, literal IPv6
 *  - `minecraft://...` URLs (the `minecraft://` scheme is stripped)
 *  - optional trailing slash
 *
 * Host names without an explicit port are looked up via DNS SRV before
 * connecting — see [resolve].
 */
data class ServerAddress(
    val host: String,
    val port: Int = DEFAULT_PORT,
    val explicitPort: Boolean = false,
) {
    override fun toString(): String = buildString {
        // A host containing ':' is IPv6 and needs brackets so an appended port is not read as part
        // of it.
        if (host.contains(':')) append('[').append(host).append(']') else append(host)
        // The default port is never printed, so "host:25565" prints as "host" and re-parsing that
        // gives explicitPort false.
        if (explicitPort && port != DEFAULT_PORT) append(':').append(port)
    }

    /**
     * Resolve the connection target. `_minecraft._tcp.<host>` SRV records
     * first (only when no explicit port was given and the host is a name,
     * not an IP literal), otherwise the host and port as given.
     */
    fun resolve(): Target {
        // An explicit port or an IP literal skips SRV; otherwise a found record replaces both host
        // and port.
        if (!explicitPort && !isIpLiteral(host)) srv(host)?.let { return it }
        return Target(host, port)
    }

    data class Target(val host: String, val port: Int)

    companion object {
        const val DEFAULT_PORT = 25565

        /** Parse user input; null when it isn't even a well-formed address. */
        fun parse(input: String): ServerAddress? = parseUnchecked(input)?.takeIf { isValidHost(it.host) }

        /**
         * Reject anything that is not plausibly a DNS name or IP literal: empty or
         * overlong values, a leading dash or dot, and any character other than
         * letters, digits and `.-_:%`.
         */
        fun isValidHost(host: String): Boolean {
            // 253 is the maximum length of a DNS name.
            if (host.isEmpty() || host.length > 253) return false
            if (host.startsWith("-") || host.startsWith(".")) return false
            return host.all { it.isLetterOrDigit() || it in ".-_:%" }
        }

        private fun parseUnchecked(input: String): ServerAddress? {
            val raw = input.trim().removePrefix("minecraft://").trimEnd('/')
            if (raw.isEmpty() || raw.any { it.isWhitespace() }) return null

            if (raw.startsWith("[")) { // bracketed IPv6, optionally with port
                val end = raw.indexOf(']')
                if (end < 0) return null
                val h = raw.substring(1, end)
                val rest = raw.substring(end + 1)
                if (h.isEmpty()) return null
                if (rest.isEmpty()) return ServerAddress(h)
                if (!rest.startsWith(":")) return null
                val p = rest.substring(1).toIntOrNull() ?: return null
                if (p !in 1..65535) return null
                return ServerAddress(h, p, explicitPort = true)
            }

            val colons = raw.count { it == ':' }
            // Two or more colons can only be unbracketed IPv6, where a trailing port would be
            // ambiguous, so the whole string is the host on the default port.
            if (colons > 1) return ServerAddress(raw) // bare (possibly compressed) IPv6, no port
            if (colons == 1) {
                val h = raw.substringBefore(':')
                // "host:" and "host:abc" fail here because the port must be a plain integer.
                val p = raw.substringAfter(':').toIntOrNull() ?: return null
                if (p !in 1..65535 || h.isEmpty()) return null
                return ServerAddress(h, p, explicitPort = true)
            }
            return ServerAddress(raw)
        }

        /**
         * Build an address from a separately reported host and port: `host` may
         * carry its own port, which always wins.
         */
        fun of(host: String, port: Int?): ServerAddress? {
            val parsed = parse(host) ?: return null
            // A reported port equal to DEFAULT_PORT leaves explicitPort false, so the SRV lookup
            // still applies.
            if (parsed.explicitPort || port == null || port == DEFAULT_PORT) return parsed
            // An out-of-range reported port is ignored rather than rejecting the address.
            if (port !in 1..65535) return parsed
            return parsed.copy(port = port, explicitPort = true)
        }

        /** A literal IPv4/IPv6 address (never triggers SRV/DNS lookups). */
        fun isIpLiteral(host: String): Boolean =
            ':' in host || host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))

        /** SRV lookup of `_minecraft._tcp.<host>`; resolve() calls this for non-literal hosts. */
        fun srv(host: String): Target? = SrvLookup.minecraft(host)
    }
}
