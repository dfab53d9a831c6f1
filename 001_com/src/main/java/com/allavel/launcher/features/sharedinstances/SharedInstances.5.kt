package com.allavel.launcher.features.sharedinstances

import java.util.concurrent.ConcurrentHashMap

/**
 * The whole shared-instances feature behind one object.
 */
class SharedInstances
internal constructor(
    private val client: SharedInstancesClient,

    private val auth: SharedAuth,

    private val clock: () -> Long,
) {
    /** When each owner summary was last actually fetched. */
    private val checkedAt = ConcurrentHashMap<String, Long>()

    suspend fun refreshOwner(
        instanceId: String,
        force: Boolean = true,
    ) {
        // Without a link, or for a non-owner, the stored status is left as it is.
        val link = link(instanceId) ?: return
        if (link.role != SharedRole.OWNER) return

        val cached = ownerStatus(instanceId)

        // Reuse the cached summary when not forced and it was fetched within the last five minutes.
        val reuse = !force && cached != null && clock() - (checkedAt[instanceId] ?: 0L) < 300_000L

        val summary =
            if (reuse) {
                // This is non-null here because reuse requires a cached status.
                cached!!.summary
            } else {
                // A failed fetch becomes a null summary instead of an error. checkedAt is stamped
                // only on success, so the next unforced refresh tries again.
                runCatching {
                    auth.authorized { client.summary(it, link.code) }
                }.getOrNull()?.also { checkedAt[instanceId] = clock() }
            }

        // The unpublished diff is computed locally; the left-out list is carried over
        // from the current owner status.
        val diff = unpublished(instanceId)
        setStatus(
            instanceId,
            SharedStatus.Owner(summary, diff, ownerStatus(instanceId)?.leftOut ?: emptyList()),
        )
    }

    /** Store a renamed or re-linked summary without disturbing the dirty state. */
    private fun ownerSummary(
        instanceId: String,
        summary: SharedSummary,
    ) {
        // checkedAt is not stamped here, so storing this summary does not restart the five-minute
        // reuse window.
        val cached = ownerStatus(instanceId)
        setStatus(
            instanceId,
            SharedStatus.Owner(summary, cached?.unpublished, cached?.leftOut ?: emptyList()),
        )
    }

    /** Rename a shared instance from this device. Owner-only. */
    suspend fun rename(
        instanceId: String,
        name: String,
    ): SharedSummary {
        val link = requireLink(instanceId, SharedRole.OWNER)
        // Unlike refreshOwner, a failed call throws and leaves the stored status unchanged.
        val summary = auth.authorized { client.rename(it, link.code, name) }
        ownerSummary(instanceId, summary)
        return summary
    }

    /**
     * The owner sets the instance's server address. Owner-only.
     *
     * @param serverLink The server address, or null to clear.
     *
     * @return The instance as the server now holds it.
     */
    suspend fun setServerLink(
        instanceId: String,
        serverLink: String?,
    ): SharedSummary {
        val link = requireLink(instanceId, SharedRole.OWNER)
        val summary = auth.authorized { client.setServerLink(it, link.code, serverLink) }
        ownerSummary(instanceId, summary)
        return summary
    }

    companion object
}
