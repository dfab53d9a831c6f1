package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.core.settings.isEnabled
import com.allavel.launcher.features.playtime.PlaytimeService

/** The wiring half of the showcase (pure rules live in [ShowcaseLogic]) — composes
 *  the launcher's real data (instances + playtime) and PATCHes it onto my row.
 *  Pushing is gated on the `PROFILE_SHOWCASE` kill switch. */
object Showcase {

    /** Build the current showcase snapshot from local data. Public, with no
     *  kill-switch gate. */
    fun current(services: AppServices): Triple<List<ShowcaseInstance>, List<String>, Int> {
        val instances = services.instances.state.value.instances
        // A failure reading playtime stats is swallowed, so the showcase is still built, just with
        // no servers played.
        val playtime = runCatching { PlaytimeService.of(services).stats() }.getOrNull()
        val servers = runCatching { playtime?.servers ?: emptyList() }.getOrDefault(emptyList())
        return Triple(
            ShowcaseLogic.instances(services.settings.current.showcaseInstanceIds, instances),
            ShowcaseLogic.serversPlayed(servers),
            ShowcaseLogic.playtimeHours(instances),
        )
    }

    /**
     * Sync the local showcase to my player row. [privacy] overrides the stored one;
     * the write is skipped when already in sync unless [force]. Gated on the toggle.
     * Returns true when nothing needed pushing, otherwise the result of the update.
     */
    suspend fun sync(
        services: AppServices,
        privacy: FriendPrivacy? = null,
        force: Boolean = false,
    ): Boolean {
        // With the kill switch off this returns true and makes no call, as if already in sync.
        if (!services.settings.current.isEnabled(BetaFeature.PROFILE_SHOWCASE)) return true
        val friends = FriendsService.of(services)
        // No overview or no row of my own yet means there is nothing to sync onto.
        val overview = friends.state.value.overview ?: return true
        val me = overview.me ?: return true
        val (instances, serversPlayed, playtimeHours) = current(services)
        // An explicit privacy takes precedence over the one stored on my row.
        val effective = privacy ?: me.privacy

        // Staleness is checked against my row with the effective privacy applied, so a change to
        // privacy alone still counts as out of sync and gets pushed.
        if (!force && !ShowcaseLogic.stale(me.copy(privacy = effective), instances, serversPlayed, playtimeHours)) return true
        // A null patch means there is nothing to send, which is reported as true.
        val patch = ShowcaseLogic.patch(effective, instances, serversPlayed, playtimeHours) ?: return true
        return friends.updateMe(patch)
    }
}
