package com.allavel.launcher.game.official

class ProfileUpdater(
    private val status: OfficialLauncherStatus,
    private val key: String,
    private val profile: kotlinx.serialization.json.JsonObject,
    private val ids: Set<String>,
    private val service: OfficialLauncherService,
) {
    /**
     * Merges this one profile under key into the root, along with whatever
     * LauncherProfiles.keepIds selects for ids.
     */
    suspend operator fun invoke(): Boolean =
        LauncherProfilesFile(status.profilesFile).update { root ->
            LauncherProfiles.merge(
                root,
                mapOf(key to profile),
                LauncherProfiles.keepIds(root, ids, service.paths.instances),
            )
        }
}
