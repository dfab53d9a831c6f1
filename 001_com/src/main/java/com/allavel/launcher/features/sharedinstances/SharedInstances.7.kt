package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.features.sharedinstances.SharedRole.OWNER

class SharedInstances(
    private val client: SharedInstancesClient,
    private val auth: SharedAuth,
) {

    /** A past version of the instance. */
    suspend fun version(instanceId: String, version: Int): SharedVersion {
        val link = requireLink(instanceId)
        // Every fetched version goes through the manifest check before it is returned.
        return auth.authorized { id -> client.version(id, link.code, version) }.also { checkManifest(it.manifest) }
    }

    /** The versions history of the instance. */
    suspend fun history(instanceId: String): List<SharedVersionSummary> {
        val link = requireLink(instanceId)
        return auth.authorized { id -> client.versions(id, link.code) }
    }

    /**
     * Promotes a version to another channel and keeps what we knew about it consistent:
     * if it's also the version the instance currently resolves, we keep the snapshot's
     * channel in sync.
     */
    suspend fun promote(instanceId: String, version: Int): SharedVersionSummary {
        // Owner role is required, and the server promotion happens before any local snapshot
        // change.
        val link = requireLink(instanceId, OWNER)
        val promoted = auth.authorized { id -> client.promote(id, link.code, version) }

        // If the promoted version is the current snapshot, its channel is updated locally.
        link.current?.takeIf { it.version == version }
            ?.let { save(requireLink(instanceId).copy(current = it.copy(channel = promoted.channel))) }
        // Then the owner's state is refreshed from the server.
        refreshOwner(instanceId)
        return promoted
    }

    /** The aggregate analytics over the last [days] days (owner only). */
    suspend fun analytics(instanceId: String, days: Int = 30): SharedAnalytics {
        val link = requireLink(instanceId, OWNER)
        return auth.authorized { id -> client.analytics(id, link.code, days) }
    }

    /** Revokes the snapshot (owner) and forgets the local link. */
    suspend fun revoke(instanceId: String) {
        val link = requireLink(instanceId, OWNER)
        auth.authorized { id -> client.revoke(id, link.code) }
        // Runs only after the server revoke returns, so a failed revoke keeps the local link.
        forget(instanceId)
    }

    /** Whether a pasted code is known to the server; a 403 or 410 answer still counts as existing. */
    suspend fun exists(code: String): Boolean = try {
        // Called outside auth.authorized, with a null id.
        client.summary(null, code)
        true
    } catch (e: AllavelApiException) {
        // Only 403 and 410 count as existing; any other API status returns false, and other
        // exceptions propagate.
        e.status == 403 || e.status == 410
    }
}
