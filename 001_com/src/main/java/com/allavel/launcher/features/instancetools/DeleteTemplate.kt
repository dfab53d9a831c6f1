/*
 * Deletes a template by id and reports the outcome to the user: on success a message with the
 * template's name and an action that opens the trash folder, on failure the error's text.
 */
package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.library.LibraryStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

/**
 * Deletes [template] and reports the result: a confirmation whose action opens
 * the trash, or the error.
 */
internal suspend fun deleteTemplate(
    templates: InstanceTemplates,
    template: InstanceTemplate,
    services: AppServices,
) {
    // A throw from delete goes to onFailure instead of reaching the caller, and only one of the
    // two handlers runs.
    runCatching { templates.delete(template.id) }
        .onSuccess { kept ->
            services.notifier.show(
                UserMessage(
                    text = UiText.of(InstanceToolsStrings.templateDeleted, template.name),
                    action = UserMessage.Action(UiText.of(LibraryStrings.openTrash)) {
                        // Runs only when the user picks the action, so the trash path is read at
                        // that moment.
                        DesktopIntegration.openFolder(services.paths.trash)
                    },
                ),
            )
        }
        .onFailure { error -> services.notifier.error(error.toUiText()) }
}
