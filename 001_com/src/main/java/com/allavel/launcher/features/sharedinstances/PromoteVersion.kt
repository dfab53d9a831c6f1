/*
 * Promotes one shared version of an instance and reports the outcome through the app notifier,
 * calling onChanged only after the service accepts the promotion.
 */
package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.packauthor.PackAuthorStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

internal suspend fun promoteVersion(
    services: AppServices,
    instance: Instance,
    v: SharedVersionSummary,
    onChanged: () -> Unit,
) {
    runCatching {
        services.sharedInstances.promote(
            instanceId = instance.id,
            version = v.version,
        )
    }
        .onSuccess {
            // The message shows the version returned by the service, not the one passed in.
            services.notifier.info(UiText.of(PackAuthorStrings.promoted, it.version))
            onChanged()
        }
        .onFailure { services.notifier.error(it.toUiText()) }
}
