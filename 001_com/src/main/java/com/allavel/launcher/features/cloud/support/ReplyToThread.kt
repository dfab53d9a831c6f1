package com.allavel.launcher.features.cloud.support

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.cloud.ui.showResult

/** Sendet die Antwort und zeigt das Ergebnis. */
internal suspend fun TicketsViewModel.replyToThread(services: AppServices, text: String) =
    services.notifier.showResult(reply(text))
