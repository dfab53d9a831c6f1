package com.allavel.launcher.features.servers.join

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext

import java.util.concurrent.CancellationException

/**
 * L'atto di join per un pack **pubblicizzato**: entra nel server con l'istanza già
 * collegata.
 *
 * Ogni errore, tranne la cancellazione, viene notificato all'utente.
 */
suspend fun joinAdvertisedPack(
    services: AppServices,
    context: FeatureContext,
    linked: Instance,
    target: JoinTarget,
) {
    // runCatching also catches CancellationException, so a cancelled join stops here without
    // propagating.
    runCatching {
        ServersModule.of(services).join.join(
            scope = context.shell,
            instance = linked,
            targetName = target.name,
            targetAddress = target.address,
        )
    }.onFailure {
        // Cancellation is not an error, so it raises no notice.
        if (it !is CancellationException) {
            services.notifier.error(it.toUiText())
        }
    }
}
