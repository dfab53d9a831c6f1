package com.allavel.launcher.features.instancetools

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.features.library.LibraryStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

/**
 * Moves the template to the trash and reports the outcome.
 * The success message offers an action that opens the trash folder.
 */
internal suspend fun deleteTemplateAndNotify(
    templates: InstanceTemplates,
    template: InstanceTemplate,
    services: AppServices,
) {
    // Any exception from delete is caught here and shown as an error message instead of
    // propagating to the caller.
    runCatching { templates.delete(template.id) }
        .onSuccess {
            services.notifier.show(
                UserMessage(
                    UiText.of(InstanceToolsStrings.templateDeleted, template.name),
                    action = UserMessage.Action(UiText.of(LibraryStrings.openTrash)) {
                        // This runs only when the user taps the action, and it opens the trash
                        // folder that the template was moved to.
                        DesktopIntegration.openFolder(services.paths.trash)
                    },
                ),
            )
        }
        .onFailure { services.notifier.error(it.toUiText()) }
}
