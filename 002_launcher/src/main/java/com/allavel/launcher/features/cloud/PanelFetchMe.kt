package com.allavel.launcher.features.cloud

import com.allavel.launcher.features.cloud.panel.PanelApi
import com.allavel.launcher.features.cloud.panel.PanelAuth

/**
 * Prépare l'authentification du panel puis, si une clé est présente, appelle `me()` ;
 * un échec de `me()` est ignoré. Ne rend rien.
 */
internal suspend fun panelFetchMe(manager: CloudManager, panelAuth: PanelAuth, panelApi: PanelApi) {
    // prepare runs before the key check, so hasKey is read after preparation.
    panelAuth.prepare()
    if (!panelAuth.hasKey) return
    // The result is discarded, and any failure from me() stays inside runCatching.
    manager.runCatching { panelApi.me() }
}
