package com.allavel.launcher.features.modules.host

import com.allavel.launcher.features.modules.runtime.InvocationToken

/**
 * Injectable transport that host-owned write bridges send their requests
 * through. [token] is the dispatching invocation, or null when there is none.
 */
interface HttpTransport {
    /**
     * timeoutMs and maxBody are per-call limits; this interface itself enforces neither of them.
     */
    fun execute(
        request: OutgoingRequest,
        timeoutMs: Long,
        maxBody: Long,
        token: InvocationToken?,
    ): RawResponse
}
