/*
 * Asks the manager to test a server's webhook and tells the user what happened, with an info
 * notice on success or an error notice otherwise.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Test du webhook du serveur, puis notification du résultat.
 */
internal suspend fun testWebhookAndNotify(
    manager: LocalServerManager,
    server: LocalServer,
    context: FeatureContext,
) {
    // The Boolean result is the only signal used to choose which notice to show.
    val ok = manager.testWebhook(server.id)
    if (ok) {
        context.services.notifier.info(UiText.of(LocalServerStrings.webhookTestSent))
    } else {
        context.services.notifier.error(UiText.of(LocalServerStrings.webhookTestFailed))
    }
}
