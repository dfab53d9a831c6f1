package com.allavel.launcher.features.modules.host

import java.net.Inet6Address
import java.net.InetAddress

/**
 * The addresses that module and image fetches may not reach: this machine, the private networks
 * and the other non-public ranges ([PrivateAddressException] names the refusal).
 */
object AddressPolicy {
    fun isForbidden(address: InetAddress): Boolean =
        address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress ||
            // IPv6 unique local addresses, fc00::/7.
            (address is Inet6Address && (address.address[0].toInt() and 0xfe) == 0xfc)
}
