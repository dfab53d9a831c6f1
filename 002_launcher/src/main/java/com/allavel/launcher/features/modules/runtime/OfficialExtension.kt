package com.allavel.launcher.features.modules.runtime

import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

/**
 * Une extension OFFICIELLE du runtime : elle ajoute ses canaux à l'objet `allavel`
 * d'un module.
 */
interface OfficialExtension {

    /**
     * Installe les canaux de l'extension dans l'`allavel` du module.
     */
    fun install(cx: Context, scope: ModuleScope, allavel: ScriptableObject)

    /**
     * Appelé à la désactivation du module. Optionnel (no-op par défaut).
     */
    fun onDeactivating() {}
}
