package com.allavel.launcher.features.hosting.mods

import com.allavel.launcher.content.ContentProvider

/** Un proyecto tal como lo devuelve la búsqueda de un proveedor (mod sin versión). */
data class ServerModHit(
    val provider: ContentProvider,
    /** Id del proyecto en ese proveedor. */
    val projectId: String,
    val title: String,
    val description: String,
    val author: String?,
    val downloads: Long,
    /** Icono, si el proveedor lo expone. */
    val iconUrl: String?,
    val side: ServerSideHint,
)
