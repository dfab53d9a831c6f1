package com.allavel.launcher.features.modules.host

import java.net.UnknownHostException

/**
 * Thrown from the resolver, so a host that resolves to forbidden address space is never connected
 * to at all.
 */
class PrivateAddressException(host: String) : UnknownHostException("$host resolves to a private address")
