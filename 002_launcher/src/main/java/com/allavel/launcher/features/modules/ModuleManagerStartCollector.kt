package com.allavel.launcher.features.modules

import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.flow.FlowCollector

internal class ModuleManagerStartCollector<T>(
    private val manager: ModuleManager,
) : FlowCollector<List<ConfirmationBroker.Pending>> {
    override suspend fun emit(value: List<ConfirmationBroker.Pending>) {
        // The notice is shown only when confirmations are pending and dialogHosts reads zero. It
        // uses the first pending request's module name, and its action opens the modules feature.
        if (value.isNotEmpty() && manager.dialogHosts.get() == 0) {
            manager.services.notifier.info(
                UiText.of(ModulesStrings.confirmationWaiting, value.first().request.moduleName),
                action = UserMessage.Action(UiText.of(ModulesStrings.open)) {
                    manager.services.deepLinks.dispatch("allavel://open/${ModulesFeature.id}")
                },
            )
        }
    }
}
