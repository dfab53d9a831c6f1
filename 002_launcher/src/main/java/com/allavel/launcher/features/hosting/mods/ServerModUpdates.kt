package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ContentUpdate

/**
 * Actualizaciones disponibles de los mods de un servidor.
 *
 * [failures] recoge, por proveedor, el error que impidió consultarlo.
 */
data class ServerModUpdates(
    val updates: List<ContentUpdate>,
    val failures: Map<ContentProvider, Exception>,
)
