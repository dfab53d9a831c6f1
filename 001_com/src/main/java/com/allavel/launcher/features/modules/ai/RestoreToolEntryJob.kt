package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.i18n.toUiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RestoreToolEntryJob(
    private val services: AppServices,
    private val ext: AllavelAiExtension,
    private val entry: ChatEntry,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            withContext(Dispatchers.IO) {
                // A non-tool entry fails this cast. That, like any restore failure, is reported
                // through the notifier instead of being thrown.
                ext.restore((entry as ToolChatEntry).id)
            }
        } catch (error: Throwable) {
            services.notifier.error(error.toUiText())
        }
    }
}
