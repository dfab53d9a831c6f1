package com.allavel.launcher.features.servers.join

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

/** The Play path on a pack card with a linked instance: join the target server with it.
 *  Failures other than cancellation are shown as user-facing notices. */
suspend fun advertisedPackCardJoin(
    services: AppServices,
    context: FeatureContext,
    linked: Instance,
    target: JoinTarget,
) {
    runCatching {
        ServersModule.of(services).join.join(context.shell, linked, target.name, target.address)
    }.onFailure {
        // runCatching also catches cancellation; it is filtered out so a cancelled join shows no
        // error notice, but it is not rethrown either.
        if (it !is CancellationException) {
            services.notifier.error(it.toUiText())
        }
    }
}
