package com.allavel.launcher.features.safety

import androidx.compose.runtime.MutableState
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.friends.FriendsLogic
import com.allavel.launcher.i18n.UiText
import java.util.concurrent.CancellationException

private suspend fun erasePrivacyCategory(services: AppServices, safety: SafetyServices, category: PrivacyCategory, reload: MutableState<Int>) {
    try {
        services.allavel.authorized { erasePrivacyJson(safety, category, it) }
        services.notifier.info(UiText.of(SafetySettingsStrings.privacyDeleted))
        // Incrementing the counter tells observers to reload; reached only after the erase and
        // notice succeed.
        reload.value++
    } catch (e: CancellationException) {
        // Rethrown so cancellation propagates rather than being reported as a failure.
        throw e
    } catch (e: Exception) {
        services.notifier.error(FriendsLogic.errorText(e))
    }
}
