package com.allavel.launcher.features.sharedfolders

import java.nio.file.Path

/**
 * Estado de seguimiento de una carpeta de una instancia.
 */
sealed interface FolderState {
    /** Archivos reales en la instancia. */
    data object Local : FolderState

    /** Enlace del launcher a la carpeta compartida [name]. */
    data class Shared(val name: String) : FolderState

    /**
     * Enlace que el launcher no reconoce; [target] es su destino, si se conoce.
     */
    data class LinkedElsewhere(val target: Path?) : FolderState
}
