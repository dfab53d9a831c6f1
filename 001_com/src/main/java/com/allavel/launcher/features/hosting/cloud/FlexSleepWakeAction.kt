/*
 * Asks the panel to wake one server, given by uuid; run suspends, so it must be called from a
 * coroutine.
 */
package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.i18n.toUiText
import com.allavel.launcher.ui.shell.FeatureContext

private class FlexSleepWakeAction(
    private val panel: PanelApi,
    private val uuid: String,
    private val context: FeatureContext,
) {
    suspend fun run() {
        try {
            panel.wake(uuid)
        } catch (t: Throwable) {
            // A failed call is shown to the user as an error rather than rethrown.
            context.services.notifier.error(t.toUiText())
        }
    }
}
