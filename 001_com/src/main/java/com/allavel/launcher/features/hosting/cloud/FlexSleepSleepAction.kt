/*
 * Asks the panel to put one server, given by uuid, to sleep; run suspends, so it must be called
 * from a coroutine.
 */
package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

private class FlexSleepSleepAction(
    private val panel: PanelApi,
    private val uuid: String,
    private val context: FeatureContext,
) {
    suspend fun run() {
        try {
            panel.sleep(uuid)
        } catch (t: Throwable) {
            // A failed call is shown to the user as an error rather than rethrown.
            context.services.notifier.error(t.toUiText())
        }
    }
}
