package com.allavel.launcher.features.restorepoints

import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.instances.ModpackOrigin
import kotlinx.serialization.Serializable

/**
 * Metadatos de un punto de restauración.
 */
@Serializable
data class RestorePoint(
    val id: String,
    // Cuándo se creó el punto.
    val createdAt: Long,
    val reason: RestoreReason,
    // Etiqueta del punto.
    val label: String = "",
    // Cuándo se creó la instancia.
    val instanceCreatedAt: Long,
    val minecraftVersion: String,
    val loader: LoaderType = LoaderType.VANILLA,
    val loaderVersion: String? = null,
    val modpack: ModpackOrigin? = null,
    // Contenido bloqueado cuando se hizo el punto.
    val lockedContent: Set<String> = emptySet(),
    // Conteo de mods.
    val mods: Int = 0,
    val configFiles: Int = 0,
    // Bytes copiados al crear el punto.
    val copiedBytes: Long = 0L,
    // La configuración no se incluyó en el punto.
    val configSkipped: Boolean = false,
    val fingerprint: String = "",
) {
    /**
     * Every reason except MANUAL counts as automatic, so a newly added RestoreReason is automatic
     * by default. With no backing field, this value is recomputed on each read and never
     * serialized.
     */
    val automatic: Boolean get() = reason != RestoreReason.MANUAL
}
