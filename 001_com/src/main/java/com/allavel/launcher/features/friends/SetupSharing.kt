package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modpacks.PendingImport
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.features.modpacks.mrpack.ExportCandidate
import com.allavel.launcher.features.modpacks.mrpack.ExportCategory
import com.allavel.launcher.features.modpacks.mrpack.PackMeta
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.instances.Instance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * A friend sharing one of their instances as a setup. The instance is
 * exported to an `.mrpack` with the modpack exporter, uploaded as a modpack
 * share and offered over the friend chat; a received offer is opened through
 * the modpacks' pending-import flow.
 */
object SetupSharing {

    /**
     * The files included when sharing a setup: every candidate that is
     * selected by default and not in [ExportCategory.OTHER], except
     * `options.txt` and `servers.dat`.
     */
    fun selection(candidates: List<ExportCandidate>): List<String> =
        candidates
            .filter {
                it.selectedByDefault && it.category != ExportCategory.OTHER &&
                    it.path != "options.txt" && it.path != "servers.dat"
            }
            .map { it.path }

    /**
     * Pick which of the caller's own instances the "Share a setup"
     * picker opens on. Priority:
     * 1. An instance whose name matches [requested] (case-insensitive,
     *    leading/trailing whitespace of [requested] ignored), when given.
     * 2. Failing that, the first instance whose id is in [running].
     * 3. Failing that, the instance with the most recent
     *    [lastPlayedAt][Instance.lastPlayedAt]; never played counts as 0.
     * 4. Failing that (an empty list), null.
     */
    fun suggest(instances: List<Instance>, requested: String?, running: Set<String>): Instance? {
        val wanted = requested?.trim()
        if (wanted != null) {
            val match = instances.firstOrNull { it.name.equals(wanted, ignoreCase = true) }
            if (match != null) return match
        }
        // When several instances are running, list order decides which one is picked.
        val live = instances.firstOrNull { it.id in running }
        if (live != null) return live
        // On equal timestamps the first in list order wins; a never-played instance ranks below
        // any played one. An empty list gives null.
        return instances.maxByOrNull { it.lastPlayedAt ?: 0L }
    }

    /**
     * Shares [instance] with [friendId]: builds its `.mrpack`, uploads it
     * through `allavel.authorized` as a modpack share and offers it over the
     * chat. Returns whether the offer was sent; failures other than
     * cancellation are reported to the user and yield false.
     *
     * The temporary `.mrpack` file is deleted afterward regardless of how
     * this exits.
     */
    suspend fun share(
        services: AppServices,
        friendId: String,
        instance: Instance,
    ): Boolean {
        val chat = FriendChatService.of(services)
        // A random file name lets concurrent shares run without overwriting each other's temporary
        // pack.
        val mpack = services.paths.tmp.resolve("friend-setup").resolve("${UUID.randomUUID()}.mrpack")
        return try {
            services.notifier.info(UiText.of(FriendsStrings.sharingSetup))
            val modpacks = services.modpacks
            val gameDir = services.instances.gameDir(instance.id)
            // The exporter writes straight to mpack, so its parent folder must exist first.
            withContext(Dispatchers.IO) { Files.createDirectories(mpack.parent) }

            val candidates = withContext(Dispatchers.IO) { modpacks.exporter.candidates(gameDir) }
            modpacks.exporter.export(
                instance,
                gameDir,
                selection(candidates),
                PackMeta(instance.name, "1.0.0", null),
                mpack,
            )

            val shareCode = services.allavel.authorized { token ->
                modpacks.shares.upload(token, mpack, instance.name)
            }.code
            val offered = chat.offerSetup(friendId, shareCode, instance.name)
            // The success notice is shown only when the offer went out; a false offer returns
            // false without an error notice.
            if (offered) {
                services.notifier.info(UiText.of(FriendsStrings.setupShared, FriendsService.of(services).nameOf(friendId)))
            }
            offered
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            log.warn("Sharing a setup failed: {}", e.toString())
            services.notifier.error(FriendsLogic.errorText(e))
            false
        } finally {
            // runCatching keeps a failed delete from replacing the returned result or the
            // exception in flight.
            withContext(Dispatchers.IO) { runCatching { Files.deleteIfExists(mpack) } }
        }
    }

    /**
     * Hands the share code of a friend's setup offer to the modpacks'
     * pending-import flow; messages without a share code are ignored.
     */
    fun importOffer(services: AppServices, message: FriendMessage) {
        val shareCode = message.shareCode ?: return
        // Assigning the value replaces any import that is still pending.
        services.modpacks.pending.value = PendingImport.Share(shareCode)
    }

    private val log = LoggerFactory.getLogger(SetupSharing::class.java)
}
