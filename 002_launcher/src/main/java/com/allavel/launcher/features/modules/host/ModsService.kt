/*
 * Turns a Modrinth client exception into the host error given to modules, chosen by its kind;
 * every kind except timeout goes through HostError.network, and the fallback case also passes the
 * HTTP status.
 */
package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.modrinth.ModrinthException
import com.allavel.launcher.features.modules.runtime.HostError

/** A Modrinth failure, as the module API reports it. */
fun ModrinthException.toHostError(): HostError = when (kind) {
    ModrinthException.Kind.TIMEOUT -> HostError("timeout", "Modrinth did not answer in time")
    ModrinthException.Kind.NETWORK -> HostError.network("Could not reach Modrinth: $detail")
    ModrinthException.Kind.BAD_RESPONSE -> HostError.network("Modrinth sent a response that could not be read: $detail")
    else -> HostError.network("Modrinth answered HTTP $status", status)
}
