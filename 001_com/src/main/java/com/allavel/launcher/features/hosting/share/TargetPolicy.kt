package com.allavel.launcher.features.hosting.share

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Decides which targets a share may reach. Literal loopback and private address
 * space are admitted, as are single-label names and names under the local
 * suffixes below; every public address and every public-looking name is refused.
 */
object TargetPolicy {

    sealed interface Result {
        data class Allowed(val host: String, val loopback: Boolean) : Result
        data class Refused(val host: String, val reason: Reason) : Result
    }

    enum class Reason { EMPTY, INVALID, PUBLIC_ADDRESS, PUBLIC_NAME }

    private val LABEL = Regex("""^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$""")
    private val IPV4 = Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""")

    /** Name suffixes that are treated as belonging to the local network. */
    private val LOCAL_SUFFIXES = listOf(".local", ".lan", ".home.arpa", ".internal", ".localhost")

    /** Trims and lowercases the host, and strips surrounding brackets and a trailing dot. */
    fun normalize(host: String): String =
        host.trim().lowercase().removePrefix("[").removeSuffix("]").removeSuffix(".")

    fun check(raw: String): Result {
        val host = normalize(raw)
        if (host.isEmpty()) return Result.Refused(host, Reason.EMPTY)

        // Literal address.
        val v4 = IPV4.matchEntire(host)
        if (v4 != null) {
            val octets = v4.groupValues.drop(1)
            // && binds tighter than ||, so an octet is invalid when it has a leading zero ("010")
            // or exceeds 255 ("256").
            if (octets.any { it.length > 1 && it.startsWith("0") || it.toInt() > 255 }) {
                return Result.Refused(host, Reason.INVALID)
            }
            // toByte wraps values above 127 (200 becomes -56), but the four bytes still hold the
            // same address.
            val address = InetAddress.getByAddress(octets.map { it.toInt().toByte() }.toByteArray())
            return if (allowedAddress(address)) {
                Result.Allowed(host, address.isLoopbackAddress)
            } else {
                Result.Refused(host, Reason.PUBLIC_ADDRESS)
            }
        }

        // IPv6 literal.
        if (host.contains(':')) {
            // Zone IDs ("fe80::1%eth0") and anything beyond hex digits, colons and dots are
            // refused.
            if (!host.contains('%') &&
                host.all { it.isDigit() || it in 'a'..'f' || it == ':' || it == '.' }
            ) {
                // The character filter means only a literal reaches getByName; any parse failure
                // becomes INVALID.
                val address = runCatching { InetAddress.getByName(host) }.getOrNull()
                    ?: return Result.Refused(host, Reason.INVALID)
                return if (allowedAddress(address)) {
                    Result.Allowed(host, address.isLoopbackAddress)
                } else {
                    Result.Refused(host, Reason.PUBLIC_ADDRESS)
                }
            }
            return Result.Refused(host, Reason.INVALID)
        }

        // From here on the target is a name. A run of digits and dots that is not a
        // valid quad is nonsense rather than a name, and must never reach a resolver.
        if (host.all { it.isDigit() || it == '.' }) {
            return Result.Refused(host, Reason.INVALID)
        }

        // A name is at most 253 characters, and each label is 1 to 63 characters with no leading
        // or trailing hyphen. An empty label, as in "a..b", fails here.
        if (host.length > 253 || host.split('.').any { !LABEL.matches(it) }) {
            return Result.Refused(host, Reason.INVALID)
        }

        val loopback = host == "localhost" || host.endsWith(".localhost")
        // A single label such as "nas" counts as local.
        val local = loopback || host.split('.').size == 1 || LOCAL_SUFFIXES.any { host.endsWith(it) }
        return if (local) {
            Result.Allowed(host, loopback)
        } else {
            Result.Refused(host, Reason.PUBLIC_NAME)
        }
    }

    /** Admits loopback, the private IPv4 ranges and ULA, and refuses the rest,
     * including multicast, broadcast, the unspecified address and the
     * documentation ranges. */
    fun allowedAddress(address: InetAddress): Boolean {
        val b = address.address
        return when (address) {
            is Inet4Address -> allowedV4(b)
            is Inet6Address -> {
                // A scoped address is always refused.
                if (address.scopeId != 0 || address.scopedInterface != null) return false
                when {
                    address.isLoopbackAddress -> true
                    (b[0].toInt() and 0xfe) == 0xfc -> true // fc00::/7, ULA
                    // ::ffff:a.b.c.d, judged as the address it wraps.
                    b.copyOfRange(0, 10).all { it == 0.toByte() } &&
                        (b[10].toInt() and 0xff) == 0xff &&
                        (b[11].toInt() and 0xff) == 0xff -> allowedV4(b.copyOfRange(12, 16))
                    else -> false
                }
            }
            else -> false
        }
    }

    private fun allowedV4(b: ByteArray): Boolean {
        // Masking with 0xff undoes the sign of the byte, so 192 compares as 192 and not -64.
        val a = b[0].toInt() and 0xff
        val c = b[1].toInt() and 0xff
        return when {
            a == 127 -> true                      // 127/8 loopback
            a == 10 -> true                       // 10/8
            a == 172 && c in 16..31 -> true       // 172.16/12
            a == 192 && c == 168 -> true          // 192.168/16
            else -> false
        }
    }

    /**
     * Resolves a host the policy admits and re-checks every address that came
     * back, refusing the host if any of them is not allowed. The lookup is
     * injectable.
     */
    fun resolve(
        host: String,
        lookup: (String) -> Array<InetAddress> = { java.net.InetAddress.getAllByName(it) },
    ): InetAddress {
        val decision = check(host)
        if (decision is Result.Refused) throw TargetRefusedException(decision)
        // Result has only two variants, so this cast cannot fail after the check above.
        val allowed = decision as Result.Allowed

        val addresses = lookup(allowed.host)
        if (addresses.isEmpty()) throw UnknownHostException(host)

        // One disallowed address refuses the whole host, so a name that returns both private and
        // public addresses never passes.
        val refused = addresses.firstOrNull { !allowedAddress(it) }
        if (refused != null) {
            // The refusal names the offending address rather than the requested name.
            throw TargetRefusedException(Result.Refused(refused.hostAddress, Reason.PUBLIC_ADDRESS))
        }
        // Prefer IPv4.
        return addresses.firstOrNull { it is Inet4Address } ?: addresses.first()
    }
}
