package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.features.modpacks.install.PackManifest

/** Plan complet d'une mise à jour. */
data class PackUpdatePlan(
    /** Le delta disque : écritures et suppressions. */
    val actions: List<PackAction>,
    val kept: List<KeptFile>,
    /** Le manifeste d'install de la version cible. */
    val manifest: PackManifest,
) {
    /**
     * Recomputed on each access, in the order of [actions].
     */
    val writes: List<PackAction.Write> get() = actions.filterIsInstance<PackAction.Write>()
    val removals: List<PackAction.Remove> get() = actions.filterIsInstance<PackAction.Remove>()
}
