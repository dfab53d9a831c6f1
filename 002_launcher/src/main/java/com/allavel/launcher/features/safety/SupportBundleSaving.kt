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
 * Writes the bundle to the chosen file and offers to open its folder, turning failures into a notification
 * instead of a crash.
 */
public suspend fun saveSupportBundle(
    entries: List<BundleEntry>,
    target: Path,
    services: AppServices,
) {
    // A failed write only raises an error notice and returns, so the "saved" message never shows
    // for a zip that was not written.
    try {
        SupportBundle.write(entries, target)
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so without this rethrow the catch below would
        // swallow coroutine cancellation.
        throw e
    } catch (e: Exception) {
        services.notifier.error(e.toUiText())
        return
    }
    // Failures while showing the notice are reported separately, since the bundle is already on
    // disk by then.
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
