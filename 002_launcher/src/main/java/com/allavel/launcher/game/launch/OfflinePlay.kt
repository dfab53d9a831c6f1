package com.allavel.launcher.game.launch

import com.allavel.launcher.core.net.HttpStatusException
import java.io.IOException
import java.nio.channels.UnresolvedAddressException

/**
 * Classifies launch failures for the offline-play offer.
 */
object OfflinePlay {
    /** The access token offline sessions run with. */
    const val OFFLINE_ACCESS_TOKEN: String = "0"

    /**
     * True when a cause in the chain (up to 10 deep) is an I/O failure, an unresolved
     * address, an HTTP status of 500 or above, or a Ktor request timeout.
     */
    fun isNetworkFailure(error: Throwable): Boolean {
        var t: Throwable? = error
        var depth = 0
        // The depth cap of 10 stops cause chains that loop through several throwables.
        while (t != null && depth++ < 10) {
            // The first classified cause decides: a 4xx status returns false even when a deeper
            // cause is an IOException.
            when (t) {
                is HttpStatusException -> return t.status >= 500
                is IOException, is UnresolvedAddressException -> return true
            }
            // Ktor's request timeout, matched by class name.
            if (t.javaClass.name == "io.ktor.client.plugins.HttpRequestTimeoutException") return true
            // A throwable that is its own cause ends the walk.
            t = t.cause.takeIf { it !== t }
        }
        return false
    }
}
