package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.instances.InstanceIcons
import com.allavel.launcher.instances.InstanceManager
import kotlinx.coroutines.sync.withLock
import org.slf4j.Logger

/**
 * Shared Instances: sharing an instance with people who have the launcher.
 */
class SharedInstances internal constructor(
    internal val client: SharedInstancesClient,
    private val auth: SharedAuth,
    internal val instances: InstanceManager,
    private val log: Logger,
) {
    // ---- Owner: create + publish ----

    /**
     * Creates the share and publishes its first version. If that first
     * publish fails, the share stays and the error is rethrown.
     */
    suspend fun share(
        instanceId: String,
        access: String,
        friends: List<String>,
        allFriends: Boolean,
        categories: List<String>,
        folders: List<String> = emptyList(),
    ): SharedSummary = lock(instanceId).withLock {
        val app = instances.require(instanceId)
        // This check runs under the per-instance lock, so concurrent calls cannot create two
        // shares.
        require(link(instanceId) == null) { "Already shared" }
        // Custom icons are sent as null.
        val builtin = app.icon.takeIf { it in InstanceIcons.BUILTIN }
        // Only known optional folders, lowercased and without repeats.
        val optional = folders
            .map { it.lowercase() }
            .filter(SharedRules::isOptionalFolder)
            .distinct()
        // The manifest is built before the share is created remotely, so a build failure leaves no
        // share behind.
        val built = buildManifest(app, categories, optional)
        val meta = auth.authorized {
            // The name is cut to 64 characters.
            client.create(it, app.name.take(64), builtin, access, friends, allFriends)
        }

        // The link is saved before publishing, so if the first publish fails, the instance still
        // counts as shared and can be published again.
        save(SharedLink(instanceId, meta.code, SharedRole.OWNER, categories.distinct(), optional))
        try {
            publishBuilt(instanceId, meta.code, built, "")
        } catch (t: Throwable) {
            log.warn("First publish of {} failed; the share stays (publish again)", meta.code, t)
            throw t
        }
        setStatus(instanceId, SharedStatus.Owner(meta, null, built.leftOut))
        meta
    }

}
