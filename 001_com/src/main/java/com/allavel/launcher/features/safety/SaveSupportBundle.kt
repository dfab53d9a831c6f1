package com.allavel.launcher.features.safety

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.UserMessage
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.i18n.CommonStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.toUiText

import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * Ecrit le paquet d'assistance dans [target] via [SupportBundle.write], puis
 * confirme a l'utilisateur avec l'action "Ouvrir le dossier".
 * Les erreurs remontent dans la notification au lieu de planter l'ecran.
 */
suspend fun saveSupportBundle(
    entries: List<BundleEntry>,
    target: Path,
    services: AppServices,
) {
    try {
        SupportBundle.write(entries, target)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error
        // notification.
        throw e
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
        // Stops here so no success message follows a failed write.
        return
    }
    // The bundle is already written at this point, so a failure while confirming is only reported.
    try {
        services.notifier.info(
            UiText.of(SafetySettingsStrings.supportSaved, target.fileName.toString()),
            UserMessage.Action(UiText.of(CommonStrings.openFolder)) {
                DesktopIntegration.openFolder(target.parent)
            },
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
    }
}
