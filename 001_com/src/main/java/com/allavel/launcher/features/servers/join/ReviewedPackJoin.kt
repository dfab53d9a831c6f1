package com.allavel.launcher.features.servers.join

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.sharedinstances.SharedPreview
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

/**
 * L'atto di join dopo la revisione del pack: prima installa l'istanza condivisa dal
 * codice e dall'anteprima confermata, poi entra nel server con essa.
 *
 * La cancellazione viene propagata; ogni altro errore viene notificato all'utente.
 */
suspend fun joinReviewedPack(
    services: AppServices,
    code: String,
    reviewed: SharedPreview,
    context: FeatureContext,
    target: JoinTarget,
) {
    try {
        // Installation comes first; if it throws, the server join is never attempted.
        val instance = services.sharedInstances.join(code, reviewed)
        ServersModule.of(services).join.join(
            scope = context.shell,
            instance = instance,
            targetName = target.name,
            targetAddress = target.address,
        )
    } catch (e: CancellationException) {
        // Rethrown so the caller's coroutine sees the cancellation; this clause must stay before
        // the Throwable one, which would otherwise absorb it.
        throw e
    } catch (e: Throwable) {
        services.notifier.error(e.toUiText())
    }
}
