package com.allavel.launcher.features.servers.join

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.ServersModule
import com.allavel.launcher.features.sharedinstances.SharedPreview
import com.allavel.launcher.features.sharedinstances.sharedInstances
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

/** The preview Play path: join the reviewed shared instance, then join the target server
 *  with it. Cancellation propagates; other failures become notices. */
suspend fun packReviewJoin(
    services: AppServices,
    code: String,
    reviewed: SharedPreview,
    context: FeatureContext,
    target: JoinTarget,
) {
    try {
        // If joining the shared instance fails, the server join is never attempted and the failure
        // becomes a notice.
        val instance = services.sharedInstances.join(code, reviewed)
        ServersModule.of(services).join.join(context.shell, instance, target.name, target.address)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being reported as an
        // error.
        throw e
    } catch (e: Throwable) {
        services.notifier.error(e.toUiText())
    }
}
