/*
 * Duplicates an instance and reports either the copy's name or the error through the notifier.
 */
package com.allavel.launcher.features.library

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.instances.Instance

suspend fun duplicateInstance(
    services: AppServices,
    instance: Instance,
) {
    runCatching {
        // The suffix is resolved in the language from the current settings inside runCatching, so
        // a failure there is reported the same way as a failed duplicate.
        val copySuffix = CommonStrings.copySuffix.resolve(services.settings.current.language.resolve())
        services.instances.duplicate(instance.id, copySuffix)
    }.fold(
        onSuccess = { copy ->
            services.notifier.info(UiText.of(LibraryStrings.duplicated, copy.name))
        },
        onFailure = { services.notifier.error(it.toUiText()) },
    )
}
