package com.allavel.launcher.features.inbox

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.inbox.InboxCategory
import com.allavel.launcher.core.inbox.InboxTarget
import com.allavel.launcher.core.update.UpdateState
import com.allavel.launcher.core.update.UpdateStrings
import com.allavel.launcher.features.friends.FriendsLogic
import com.allavel.launcher.features.friends.FriendsService
import com.allavel.launcher.features.friends.FriendsStrings
import com.allavel.launcher.features.settings.SettingsLinks
import com.allavel.launcher.features.sharedinstances.SharedInstancesStrings
import com.allavel.launcher.features.sharedinstances.SharedStatus
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.i18n.UiText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Feeds the inbox from the app's service flows while the inbox host is composed; each post
 * carries a stable key, so a repeated notice replaces the earlier one.
 */
object InboxSources {
    /** Suspends until the caller is cancelled; a failing source cancels the others. */
    internal suspend fun run(services: AppServices): Unit = coroutineScope { launchInboxSources(services) }
}

// Publica en el inbox los avisos de amigos, instancias compartidas y updates
// del launcher; cada fuente se recolecta en su propia corrutina.
internal fun CoroutineScope.launchInboxSources(services: AppServices) {
    val inbox = services.inbox

    // Amigos: solicitudes entrantes e invitaciones del estado actual. Cada
    // entrada lleva una clave estable por evento.
    launch {
        // distinctUntilChanged means an equal overview re-emitted with other state changes posts
        // nothing again. A null overview posts nothing.
        FriendsService.of(services).state
            .map { it.overview }
            .distinctUntilChanged()
            .collect { overview ->
                overview ?: return@collect
                // The key depends only on the sender's user id, so a second request from the same
                // user yields the same key.
                overview.incoming.forEach { r ->
                    inbox.post(
                        InboxCategory.FRIEND,
                        UiText.of(
                            FriendsStrings.newRequest,
                            r.user.name,
                        ),
                        key = "friend-request:${r.user.userId}",
                        target = InboxTarget.Section("friends"),
                    )
                }
                // When the invite names no world, the text falls back to the label of the invite's
                // game.
                overview.invites.forEach { i ->
                    inbox.post(
                        InboxCategory.FRIEND,
                        UiText.of(
                            FriendsStrings.inviteReceived,
                            i.from.name,
                            i.world ?: FriendsLogic.gameLabel(i.game),
                        ),
                        key = "invite:${i.id}",
                        target = InboxTarget.Section("friends"),
                    )
                }
            }
    }

    // Instancias compartidas: update disponible. La clave incluye la versión
    // del update.
    launch {
        // Every emission re-posts each pending update. Because the key carries the version, a
        // newer version gets a new key, while the same version keeps its key.
        services.sharedInstances.status.collect { all ->
            all.forEach { (instanceId, status) ->
                val update = status as? SharedStatus.UpdateAvailable
                    ?: return@forEach
                val name = services.instances.get(instanceId)?.name
                    ?: return@forEach // sin instancia local o sin nombre no hay entrada
                inbox.post(
                    InboxCategory.SHARED_INSTANCE,
                    UiText.of(SharedInstancesStrings.startupNotice, name),
                    UiText.of(SharedInstancesStrings.updateAvailable, update.latest.version),
                    InboxTarget.Instance(instanceId),
                    key = "shared:$instanceId:${update.latest.version}",
                )
            }
        }
    }

    // Update del launcher: se avisa en los estados Available y Ready.
    launch {
        // Available and Ready build the same key for one version, so moving from Available to
        // Ready keeps the key. Other states post nothing and remove nothing here.
        services.updates.state.collect { s ->
            val update = when (s) {
                is UpdateState.Available -> s.update
                is UpdateState.Ready -> s.update
                else -> return@collect
            }
            inbox.post(
                InboxCategory.UPDATE,
                UiText.of(UpdateStrings.available, update.version),
                target = InboxTarget.Section("settings", SettingsLinks.UPDATE),
                key = "launcher-update:${update.version}",
            )
        }
    }
}
