/*
 * Backs up one world folder of a server and then shows an info notice naming that folder.
 */
package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.ui.shell.FeatureContext

/** Sauvegarde d'un monde du serveur, puis notification. */
internal suspend fun backupWorldAndNotify(
    manager: LocalServerManager,
    server: LocalServer,
    w: ServerWorld,
    context: FeatureContext,
) {
    // The notice below comes only after this call returns, so a backup that throws shows no
    // success message.
    manager.backupWorld(server.id, w.folder)
    context.services.notifier.info(UiText.of(LocalServerStrings.backupDone, w.folder))
}
