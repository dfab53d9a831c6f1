/*
 * Saves a server's cloud MOTD through the transfers service, then tells the user it was saved.
 */
package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.hosting.local.LocalExtrasStrings
import com.allavel.launcher.i18n.UiText

/** Écrit le MOTD puis confirme à l'utilisateur. */
suspend fun motdWriter(
    transfers: CloudTransfers, identifier: String, current: String, services: AppServices,
) {
    // If this write throws, the confirmation below is never shown.
    transfers.writeMotd(identifier, current)
    services.notifier.info(UiText.of(LocalExtrasStrings.motdCloudSaved))
}
