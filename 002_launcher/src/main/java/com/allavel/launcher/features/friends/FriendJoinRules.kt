package com.allavel.launcher.features.friends

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.sharedinstances.SharedLink
import com.allavel.launcher.features.sharedinstances.SharedRole
import com.allavel.launcher.features.sharedinstances.SharedStatus
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.Instance

/**
 * Pure mapping from a friend's game identity to a local action: which
 * pack a local instance represents, how to find the friend's pack locally,
 * and what a join has to satisfy.
 *
 * Matching order:
 *  1. a shared-instance link with the friend's share code (or join the share),
 *  2. same pack id + version,
 *  3. for Modrinth with a known version: install that version,
 *  4. same pack id, any version,
 *  5. identical instance name + exactly identical game (loader + version),
 *  6. otherwise: join by game only.
 */
object FriendJoinRules {

    /** The pack identity to broadcast for an instance: its shared-instance
     *  code when it is linked, otherwise its Modrinth/CurseForge modpack
     *  origin. Null when the instance has no valid, shareable identity. */
    fun packOf(instance: Instance, link: SharedLink?, shareAccess: String?): PresencePack? {
        // A shared-instance link takes precedence. It is joinable only when I
        // own it, it hasn't ended, and sharing is open to friends or public.
        if (link != null) {
            val joinable = link.role == SharedRole.OWNER &&
                link.ended == null &&
                (shareAccess == "friends" || shareAccess == "public")
            // A linked instance never falls back to its modpack origin; when the share is not
            // joinable or its code is not a valid id, the instance broadcasts nothing.
            return if (joinable && link.code.matches(PACK_ID)) PresencePack("shared", link.code) else null
        }
        val origin = instance.modpack ?: return null
        if (!origin.projectId.matches(PACK_ID)) return null
        val kind = when (origin.provider) {
            ContentProvider.MODRINTH -> "modrinth"
            ContentProvider.CURSEFORGE -> "curseforge"
        }
        // An invalid version id is dropped rather than the whole pack, so friends can still match
        // by project but cannot match an exact build or install one.
        return PresencePack(kind, origin.projectId, origin.versionId.takeIf { it.matches(PACK_ID) })
    }

    /** Convenience overload: reads the instance's share link and owner
     *  status from the shared-instances feature. */
    fun packOf(services: AppServices, instance: Instance): PresencePack? {
        val si = services.sharedInstances
        val link = si.link(instance.id)
        // Only an owner status carries the access setting; for any other status access is null, so
        // the link counts as not joinable.
        val status = si.status.value[instance.id] as? SharedStatus.Owner
        return packOf(instance, link, status?.summary?.access)
    }

    /**
     * Returns the first hit in the order listed on the object; within each step the most recent
     * instance wins.
     */
    fun match(target: GameTarget, instances: List<Instance>, links: List<SharedLink>): JoinMatch {
        val presencePack = target.pack
        // Most recently played first, then most recently created; never-played
        // instances count as 0. Ties keep their original order.
        val byRecency = compareByDescending<Instance> { it.lastPlayedAt ?: 0L }
            .thenByDescending { it.createdAt }

        if (presencePack != null) {
            // Any other kind skips pack matching and goes straight to the name fallback.
            when (presencePack.kind) {
                "shared" -> {
                    // Ended links and links whose instance is not in the list are ignored; if none
                    // remain, the share code is offered for joining instead.
                    val sharedHit = links
                        .filter { it.code == presencePack.id && it.ended == null }
                        .mapNotNull { l -> instances.firstOrNull { it.id == l.instanceId } }
                        .sortedWith(byRecency)
                        .firstOrNull()
                    return if (sharedHit != null) {
                        JoinMatch.Existing(sharedHit, MatchReason.SHARED)
                    } else {
                        JoinMatch.JoinShared(presencePack.id)
                    }
                }
                "modrinth", "curseforge" -> {
                    val provider = if (presencePack.kind == "modrinth") ContentProvider.MODRINTH else ContentProvider.CURSEFORGE
                    val onPack = instances
                        .filter { it.modpack?.provider == provider && it.modpack?.projectId == presencePack.id }
                        .sortedWith(byRecency)
                    // Exact build first.
                    val exact = onPack.firstOrNull { presencePack.version != null && it.modpack?.versionId == presencePack.version }
                    if (exact != null) return JoinMatch.Existing(exact, MatchReason.MODPACK)
                    // Installing by id is only offered for Modrinth with a known version.
                    if (presencePack.kind == "modrinth" && presencePack.version != null) {
                        // This returns even when a same-pack instance on another build exists,
                        // passing the most recent one along, so Modrinth with a known version
                        // never reaches the any-version step.
                        return JoinMatch.InstallModrinth(presencePack.id, presencePack.version, onPack.firstOrNull())
                    }
                    // Reached for CurseForge, or for Modrinth when the friend's version is
                    // unknown.
                    val sameDifferentBuild = onPack.firstOrNull()
                    if (sameDifferentBuild != null) return JoinMatch.Existing(sameDifferentBuild, MatchReason.MODPACK)
                }
            }
        }

        // Fallback: an instance with the same name (trimmed, case-insensitive)
        // and exactly the same game version and loader.
        val wantedName = target.instance?.trim()
        // A missing or blank instance name skips name matching entirely.
        if (!wantedName.isNullOrEmpty()) {
            val byName = instances
                .filter {
                    it.name.trim().equals(wantedName, ignoreCase = true) &&
                        it.minecraftVersion == target.game.mcVersion &&
                        it.loader.id == target.game.loader
                }
                .sortedWith(byRecency)
                .firstOrNull()
            if (byName != null) return JoinMatch.Existing(byName, MatchReason.NAME)
        }
        return JoinMatch.ByGame
    }

    /** Does `versionProjectId` (the project a Modrinth version belongs to)
     *  match the pack the friend is on? Guards against installing a build
     *  from a different project. Pure. */
    fun versionBelongs(match: JoinMatch.InstallModrinth, versionProjectId: String): Boolean =
        versionProjectId == match.projectId

    /**
     * The join requirement for the exact game the friend is playing.
     */
    fun requirement(game: FriendGame): JoinRequirement.Game = JoinRequirement.Game(
        listOf(game.mcVersion),
        // Vanilla or an unknown loader means there is no loader to verify.
        LoaderType.byId(game.loader)?.takeIf { it != LoaderType.VANILLA },
    )

    /**
     * The join target for a friend's presence, or null when the friend has
     * no game or nothing to join. A blank friend name falls back to the
     * server string.
     */
    fun target(friend: Friend): GameTarget? {
        val p = friend.presence
        val game = p.game ?: return null
        // A friend with a game but nothing joinable yields null.
        if (FriendsLogic.joinTarget(friend) == null) return null
        // With a blank friend name and no server, the name becomes an empty string.
        val name = friend.name.ifBlank { p.server ?: "" }
        return GameTarget(name, game, p.instance, p.pack, p.server)
    }

    // Only short alphanumeric ids are accepted as pack identities.
    private val PACK_ID = Regex("^[A-Za-z0-9]{1,64}$")
}
