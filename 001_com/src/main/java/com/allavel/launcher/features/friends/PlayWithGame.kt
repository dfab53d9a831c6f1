package com.allavel.launcher.features.friends

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

/**
 * Joue [target] via une instance gérée.
 *
 * Si [pickedInstance] désigne une instance connue, on l'utilise ; sinon on en crée une
 * pour [requirement] via `ServerJoin.createInstance`, puis on la lance avec
 * [FriendJoinService.play]. Un échec (hors annulation) est signalé via le notifier.
 */
internal suspend fun playWithGame(
    pickedInstance: String?,
    services: AppServices,
    target: GameTarget,
    requirement: JoinRequirement.Game,
    context: FeatureContext,
) {
    try {
        // A null pickedInstance, or one for which get yields null, falls back to creating a new
        // instance named after the target.
        val instance = pickedInstance?.let { services.instances.get(it) }
            ?: ServersModule.of(services).join.createInstance(
                target.name, requirement, target.game.mcVersion,
            )
        FriendJoinService.of(services).play(context.shell, instance, target)
    } catch (cancelled: CancellationException) {
        // Rethrown before the Throwable catch so coroutine cancellation propagates instead of
        // being shown to the user as an error.
        throw cancelled
    } catch (failure: Throwable) {
        // Lookup, creation and launch failures all end here and are not rethrown.
        services.notifier.error(failure.toUiText())
    }
}
