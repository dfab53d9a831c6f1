package com.allavel.launcher.features.modules.host

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Which resolved addresses module HTTP (and remote images) may not reach: this machine, the local
 * network and other non-public address space.
 */
object AddressPolicy {
    fun isForbidden(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress
        ) return true
        val b = address.address
        return when (address) {
            is Inet4Address -> {
                val first = b[0].toInt() and 0xff
                val second = b[1].toInt() and 0xff
                // 0.0.0.0/8, carrier-grade NAT 100.64.0.0/10, 192.0.0.0/24, benchmarking 198.18.0.0/15,
                // and the reserved 240.0.0.0/4 (broadcast included).
                first == 0 || (first == 100 && second in 64..127) || (first == 192 && second == 0 && b[2].toInt() == 0) ||
                    (first == 198 && (second == 18 || second == 19)) || first >= 240
            }
            is Inet6Address -> {
                val first = b[0].toInt() and 0xff
                // Unique local fc00::/7, and IPv4-mapped addresses judged by their IPv4 part.
                (first and 0xfe) == 0xfc || mappedIpv4(b)?.let(::isForbidden) == true
            }
            else -> true
        }
    }

    /** The IPv4 address inside an IPv4-mapped IPv6 address (`::ffff:a.b.c.d`), or null. */
    private fun mappedIpv4(b: ByteArray): InetAddress? {
        if (b.size != 16) return null
        for (i in 0 until 10) if (b[i].toInt() != 0) return null
        if ((b[10].toInt() and 0xff) != 0xff || (b[11].toInt() and 0xff) != 0xff) return null
        return InetAddress.getByAddress(b.copyOfRange(12, 16))
    }
}
