package com.allavel.launcher.features.safety

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.friends.FriendsLogic
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun exportPrivacyFile(services: AppServices, target: Path, safety: SafetyServices) {
    try {
        val json = services.allavel.authorized { exportPrivacyJson(safety, it) }
        // The file write runs on the IO dispatcher so the caller's context is not blocked.
        withContext(Dispatchers.IO) { writePrivacyExport(target, json) }
        services.notifier.info(UiText.of(SafetySettingsStrings.privacyExported, target.fileName.toString()))
    } catch (e: CancellationException) {
        // Rethrown so cancellation stops the coroutine instead of surfacing as an error notice.
        throw e
    } catch (e: Exception) {
        services.notifier.error(FriendsLogic.errorText(e))
    }
}
