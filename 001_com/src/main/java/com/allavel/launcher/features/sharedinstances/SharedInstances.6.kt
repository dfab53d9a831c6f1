package com.allavel.launcher.features.sharedinstances

class SharedInstances(
    internal val client: SharedInstancesClient,
    private val auth: SharedAuth,
) {
    // -- Server guard (owner) ----------------------------------------------

    /** Sets or clears (null) the server-enforced version requirement. */
    suspend fun setRequiredVersion(instanceId: String, version: Int?): SharedSummary {
        val link = requireLink(instanceId, SharedRole.OWNER)
        val summary = auth.authorized { client.setRequiredVersion(it, link.code, version) }
        // The server's returned summary, not the requested version, is what gets recorded and
        // returned.
        ownerSummary(instanceId, summary)
        return summary
    }

    // -- Auto-publish (owner) ----------------------------------------------

    fun setAutoPublish(instanceId: String, on: Boolean) {
        val link = requireLink(instanceId, SharedRole.OWNER)
        // Saves only on an actual change, so repeating the same value writes nothing.
        if (link.autoPublish != on) save(link.copy(autoPublish = on))
    }

    // -- Keep in sync (receiver) -------------------------------------------

    /**
     * "Keep in sync" — a receiver pref, not an owner decision: each
     * member opts in for themselves. This only flips the persisted flag.
     */
    fun setKeepInSync(instanceId: String, on: Boolean) {
        // Requires the MEMBER role, matching the receiver-side nature of this flag.
        val link = requireLink(instanceId, SharedRole.MEMBER)
        if (link.keepInSync != on) save(link.copy(keepInSync = on))
    }

    // -- Live sync: server info --------------------------------------------

    /** Server details for this instance: the linked server, the required
     *  version published on its entry, and the local version checked
     *  against that requirement. */
    suspend fun serverInfo(instanceId: String): SharedServerInfo {
        // No role is passed here, unlike the owner-only and member-only calls, so this lookup is
        // not limited to one role.
        val link = requireLink(instanceId)
        val summary = auth.authorized { client.summary(it, link.code) }
        // Null when the link has no current entry, and that null is what the guard is checked
        // with.
        val current = link.current?.version
        return SharedServerInfo(
            server = LiveSyncRules.server(summary.serverLink),
            requiredVersion = summary.requiredVersion,
            currentVersion = current,
            guard = LiveSyncRules.guard(current, summary.requiredVersion),
        )
    }

    /**
     * Owner access controls: the access mode, the allowed friends, and
     * whether all friends are allowed.
     */
    suspend fun setAccess(
        instanceId: String,
        access: String,
        friends: List<String>,
        allFriends: Boolean,
    ): SharedSummary {
        val link = requireLink(instanceId, SharedRole.OWNER)
        val summary = auth.authorized {
            client.setAccess(it, link.code, access, friends, allFriends)
        }
        ownerSummary(instanceId, summary)
        return summary
    }

    // -- Live sync: member management (owner-managed) ----------------------

    /** Members of this shared instance. */
    suspend fun members(instanceId: String): SharedMembers =
        requireLink(instanceId, SharedRole.OWNER).let { link ->
            auth.authorized { client.members(it, link.code) }
        }

    /** Removes a member from this shared instance. */
    suspend fun removeMember(instanceId: String, userId: String) {
        // The role lookup runs before the authorized server call.
        val link = requireLink(instanceId, SharedRole.OWNER)
        auth.authorized { client.removeMember(it, link.code, userId) }
    }

}
