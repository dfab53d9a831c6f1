package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.ui.shell.FeatureContext

/** Sendet eine Chat-Nachricht und zeigt das Ergebnis. */
internal suspend fun sendChatMessage(context: FeatureContext, vm: EnzicaChatViewModel, msg: String) =
    context.services.notifier.showResult(vm.send(msg))
