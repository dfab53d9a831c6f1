/*
 * Ends the panel session by suspending on its authentication's logout call, adding no other steps.
 */
package com.allavel.launcher.features.cloud

import com.allavel.launcher.features.cloud.panel.PanelAuth

/** Déconnecte l'authentification du panel. */
internal suspend fun panelLogout(panelAuth: PanelAuth) {
    panelAuth.logout()
}
