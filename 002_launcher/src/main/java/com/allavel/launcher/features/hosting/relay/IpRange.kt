package com.allavel.launcher.features.hosting.relay

import java.net.InetAddress

/**
 * One IP range, stored as the packed address bytes plus a prefix length in bits
 * (4 bytes for ipv4, 16 bytes for ipv6).
 */
data class IpRange(val address: ByteArray, val bits: Int) {

    /** `address/bits` in its canonical string form. */
    val text: String get() = "${compactV6(InetAddress.getByAddress(address).hostAddress)}/$bits"

    /** Whether [ip] (packed bytes of the same family) falls inside the range. */
    fun contains(ip: ByteArray): Boolean {
        // A v4 peer never matches a v6 range or the reverse; literal() folds IPv4-mapped peers to
        // 4 bytes first, so those meet v4 entries.
        if (ip.size != address.size) return false
        var remaining = bits
        for (i in address.indices) {
            // Once the prefix is used up the remaining bytes are host bits and are ignored, so a
            // /0 range holds every address of its size.
            if (remaining <= 0) return true
            // For a partial byte the mask keeps the top bits, e.g. remaining 3 gives 0xFF shl 5
            // and 0xFF = 0xE0.
            val mask = if (remaining >= 8) 0xFF else (0xFF shl (8 - remaining)) and 0xFF
            if ((ip[i].toInt() and mask) != (address[i].toInt() and mask)) return false
            remaining -= 8
        }
        return true
    }

    /**
     * ByteArray compares by reference, so contents are compared to make two parses of the same
     * range equal and hash alike.
     */
    override fun equals(other: Any?) =
        other is IpRange && other.bits == bits && other.address.contentEquals(address)

    override fun hashCode() = 31 * address.contentHashCode() + bits

    companion object {
        /**
         * Parses an `address` or `address/prefix` entry. A bare address is taken
         * as a single host. Returns null for malformed input or a prefix outside
         * the address size.
         */
        fun parse(text: String): IpRange? {
            val trimmed = text.trim()
            val addr = trimmed.substringBefore('/')
            val bytes = IpRanges.literal(addr) ?: return null
            val max = bytes.size * 8
            // A '/' with a missing or non-numeric prefix is rejected; no '/' means a single host
            // of 32 or 128 bits.
            val bits = if (trimmed.contains('/')) trimmed.substringAfter('/').toIntOrNull() ?: return null else max
            if (bits !in 0..max) return null
            // Zero the host bits so the canonical form is stable and matching is direct.
            val masked = bytes.copyOf()
            for (i in masked.indices) {
                // Bits of the prefix left for byte i, 0 to 8: for /20, byte 2 keeps 4 bits and
                // later bytes keep none, since 0xFF shl 8 and 0xFF is 0.
                val keep = (bits - i * 8).coerceIn(0, 8)
                masked[i] = (masked[i].toInt() and (0xFF shl (8 - keep)) and 0xFF).toByte()
            }
            return IpRange(masked, bits)
        }

        /**
         * Strips leading zeros from each v6 group and collapses the longest run
         * of two or more zero groups (the first one on a tie) into `::`, leaving
         * any single zero group spelled out. Text without ':' is returned as is.
         */
        private fun compactV6(text: String): String {
            if (!text.contains(':')) return text
            val groups = text.split(':').map { it.trimStart('0').ifEmpty { "0" } }
            var bestStart = -1
            var bestLen = 0
            var i = 0
            while (i < groups.size) {
                if (groups[i] == "0") {
                    val start = i
                    while (i < groups.size && groups[i] == "0") i++
                    if (i - start > bestLen && i - start > 1) { bestStart = start; bestLen = i - start }
                } else i++
            }
            if (bestStart < 0) return groups.joinToString(":")
            val head = groups.subList(0, bestStart).joinToString(":")
            val tail = groups.subList(bestStart + bestLen, groups.size).joinToString(":")
            // 1:0:0:0:0:0:0:1 gives 1::1; a run at the start leaves head empty, giving ::1.
            return "$head::$tail"
        }
    }
}
