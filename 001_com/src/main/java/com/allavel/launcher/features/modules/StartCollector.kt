package com.allavel.launcher.features.modules

import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.i18n.UiText

import kotlinx.coroutines.flow.FlowCollector

/** Per-emission collector body: when confirmations are pending and no dialog host is shown,
 *  posts a notice with an action that opens the modules feature. */
internal class StartCollector(private val moduleManager: ModuleManager) : FlowCollector<List<ConfirmationBroker.Pending>> {
    override suspend fun emit(value: List<ConfirmationBroker.Pending>) {
        // Runs on every emission, so each non-empty list seen with no dialog host posts another
        // notice; an empty list posts nothing.
        if (value.isNotEmpty() && moduleManager.dialogHosts.get() == 0) {
            // Only the first pending request's module name is shown.
            val text = UiText.of(ModulesStrings.confirmationWaiting, value.first().request.moduleName)
            moduleManager.services.notifier.info(
                text,
                UserMessage.Action(UiText.of(ModulesStrings.open)) {
                    moduleManager.services.deepLinks.dispatch("allavel://open/${ModulesFeature.id}")
                },
            )
        }
    }
}
