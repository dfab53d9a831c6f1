package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.tasks.TaskProgress
import com.allavel.launcher.features.modpacks.install.ModpackStage
import com.allavel.launcher.features.modpacks.install.stage
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.features.sharedinstances.SharedInstancesStrings
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.ShellController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * Glues the friends feature to the launcher core: resolves what a join targets
 * against the instances and shared links the launcher owns, and turns a
 * "join and install" into a Modrinth install (reusing the modpack installer)
 * followed by a connect.
 *
 * [play] is suspendable; call it from a coroutine.
 */
class FriendJoinService(private val services: AppServices) {

    /**
     * A join target waiting for the user to act on it, or null when there is none.
     */
    val pending = MutableStateFlow<GameTarget?>(null)

    /**
     * This reads the current snapshot of instances and shared links, so the result can go stale
     * once either list changes.
     */
    fun match(target: GameTarget): JoinMatch = FriendJoinRules.match(
        target,
        services.instances.state.value.instances,
        services.sharedInstances.links.value.links,
    )

    /**
     * Start the already-installed [instance] and connect it to the server in
     * [target] when it has a parseable address; otherwise just launch it.
     */
    suspend fun play(shell: ShellController, instance: Instance, target: GameTarget) {
        // A null address and one that ServerAddress.parse rejects both fall through to a plain
        // launch without connecting.
        val address = target.address?.let { ServerAddress.parse(it) }
        // Only the plain launch is switched to Dispatchers.Main; the server join is called from
        // the caller's dispatcher.
        if (address != null) ServersModule.of(services).join.join(shell, instance, target.name, address)
        else withContext(Dispatchers.Main) { shell.play(instance.id) }
    }

    /**
     * Start an already-installed instance matching [target] and connect it.
     * Returns false when nothing installed matched.
     */
    /** Joins with an older copy of the pack the player already has. */
    suspend fun joinOlder(shell: ShellController, target: GameTarget, older: Instance) = play(shell, older, target)

    suspend fun joinExisting(shell: ShellController, target: GameTarget): Boolean {
        // Any match other than Existing returns false here without launching anything.
        val existing = match(target) as? JoinMatch.Existing ?: return false
        play(shell, existing.instance, target)
        return true
    }

    /**
     * Resolve a Modrinth version to the pack it is *and check it belongs to the
     * advertised project*; a version that doesn't match fails with a mismatch
     * message. Throws when it doesn't resolve.
     */
    suspend fun verify(match: JoinMatch.InstallModrinth): VerifiedPack {
        val version = services.modrinth.version(match.versionId)
        // The check runs against the project the fetched version reports, before the project
        // itself is loaded, so a mismatched version fails without any further Modrinth calls.
        if (!FriendJoinRules.versionBelongs(match, version.projectId)) {
            throw UserFacingException(UiText.of(SocialStrings.packMismatch))
        }
        val project = services.modrinth.project(version.projectId)
        // Best-effort publisher for attribution: the owner, else the first member;
        // a failed members lookup leaves it null.
        val author = runCatching { services.modrinth.members(project.id) }
            .getOrNull()?.let { members ->
                members.firstOrNull { it.role.equals("Owner", ignoreCase = true) } ?: members.firstOrNull()
            }?.user?.username
        // A blank project title falls back to the project ID, and a blank username is stored as
        // null, never as an empty author.
        return VerifiedPack(
            version.id,
            version.versionNumber,
            version.projectId,
            project.title.ifBlank { version.projectId },
            author?.takeIf { it.isNotBlank() },
            project.iconUrl,
        )
    }

    fun installAndJoin(shell: ShellController, target: GameTarget, match: JoinMatch.InstallModrinth) {
        // The task key is built from the version ID, so joins of the same version share one key.
        services.tasks.launch(
            key = "friend-join:${match.versionId}",
            group = "server-modpack",
            title = UiText.Raw(target.instance ?: target.name),
            stage = ModpackStage.Resolving.label,
        ) { ctx: TaskProgress ->
            ctx.stage(ModpackStage.Resolving)
            // Fetch + verify the metadata first — bail before downloading a pack
            // that isn't the advertised one.
            val verified = verify(match)
            // Install by explicit version ID so exactly the advertised version installs.
            val instance = services.modpacks
                .installModrinthVersion(verified.versionId, verified.title, verified.iconUrl) { stage -> ctx.stage(stage) }
            // The notice is sent before play, so it still appears if starting or connecting fails.
            services.notifier.info(UiText.of(SocialStrings.packInstalled, instance.name))
            play(shell, instance, target)
            null
        }
    }

    /**
     * Join the shared instance behind [code], then start it for [target].
     */
    fun joinSharedAndPlay(shell: ShellController, target: GameTarget, code: String) {
        // The key is built from the share code, so joins of the same code share one key.
        services.tasks.launch(
            key = "friend-join-shared:$code",
            group = "modpack",
            title = UiText.Raw(target.instance ?: code),
            stage = UiText.of(SharedInstancesStrings.joining),
        ) { ctx: TaskProgress ->
            val instance = services.sharedInstances.join(code) { f ->
                ctx.report(f, UiText.of(SharedInstancesStrings.joining))
            }
            play(shell, instance, target)
            null
        }
    }

    companion object {
        fun of(services: AppServices): FriendJoinService =
            services.feature(FriendJoinService::class) { FriendJoinService(services) }
    }
}
