package com.allavel.launcher.features.hosting.relay

import java.net.InetAddress

/** IP literal parsing and range checks. */
object IpRanges {

    /**
     * Packed address bytes for an IPv4 or IPv6 literal, or null when [text] is
     * not one. Surrounding brackets and a `%zone` suffix are stripped. A hostname
     * is rejected rather than resolved. An IPv4-mapped v6 address
     * (`::ffff:a.b.c.d`) is returned as its 4 IPv4 bytes, so such a peer matches
     * a plain v4 entry.
     */
    fun literal(text: String): ByteArray? {
        // Brackets and the zone go before the pattern checks, so fe80::1%eth0 packs as fe80::1.
        val candidate = text.trim().removePrefix("[").removeSuffix("]").substringBefore('%')
        val bytes = when {
            IPV4_PATTERN.matches(candidate) ->
                if (candidate.split('.').all { (it.toIntOrNull() ?: 256) <= 255 })
                    // The patterns let only digits, hex digits, dots and colons reach getByName,
                    // so a hostname is never looked up; runCatching turns a parse failure into
                    // null.
                    runCatching { InetAddress.getByName(candidate).address }.getOrNull()
                else null
            ':' in candidate && IPV6_PATTERN.matches(candidate) ->
                runCatching { InetAddress.getByName(candidate).address }.getOrNull()
            else -> null
        } ?: return null
        // An IPv4-mapped v6 literal reports as 16 bytes ::ffff:a.b.c.d; fold it to
        // the plain 4 bytes so it satisfies a v4 entry.
        return if (bytes.size == 16 && bytes.take(10).all { it == 0.toByte() } &&
            bytes[10] == 0xFF.toByte() && bytes[11] == 0xFF.toByte()
        ) {
            bytes.copyOfRange(12, 16)
        } else {
            bytes
        }
    }

    private val IPV4_PATTERN = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
    private val IPV6_PATTERN = Regex("""^[0-9A-Fa-f:.]{2,45}$""")

    /**
     * The host part of [remoteAddr] (`ip:port`, `[ipv6]:port` or a bare address),
     * or null when that is not an IP literal. A hostname such as `localhost`
     * yields null.
     */
    fun ipOf(remoteAddr: String?): String? {
        val addr = remoteAddr?.trim().orEmpty()
        if (addr.isEmpty()) return null
        val host = when {
            // Text inside the brackets, dropping any port after ']'.
            addr.startsWith("[") -> addr.substringAfter('[').substringBefore(']')
            // Exactly one colon means ipv4:port; a bare v6 address has several colons and is used
            // whole.
            addr.count { it == ':' } == 1 -> addr.substringBefore(':') // ipv4:port
            else -> addr // bare address
        }
        // The host text is returned as written, not in a normalized form.
        return host.takeIf { literal(it) != null }
    }

    /**
     * Whether any of [ranges] contains [ip]. A null or non-literal [ip] and an
     * empty list both yield false.
     */
    fun matches(ranges: Collection<IpRange>, ip: String?): Boolean {
        val peer = ip?.let { literal(it) } ?: return false
        return ranges.any { it.contains(peer) }
    }
}
