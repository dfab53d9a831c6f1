package com.allavel.launcher.features.servers.join

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext
import java.util.concurrent.CancellationException

/** The picker's primary join action. */
suspend fun gameJoinDialogJoin(
    picked: Choice,
    join: ServerJoin,
    context: FeatureContext,
    services: AppServices,
    target: JoinTarget,
    requirement: JoinRequirement.Game,
    version: String?,
) {
    try {
        when (picked) {
            is Choice.Existing -> {
                val instance = services.instances.require(picked.instanceId)
                join.join(context.shell, instance, target.name, target.address)
            }
            Choice.New -> {
                // The requirement is attached only when creating; an existing instance joins with
                // the target as given.
                val joinTarget = target.copy(requirement = requirement)
                // version must be non-null for New; a null throws here and ends up as a notice.
                join.createAndJoin(context.shell, joinTarget, version!!)
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        services.notifier.error(e.toUiText())
    }
}
