package com.allavel.launcher.features.modpacks.update

/**
 * Acción sobre disco de una actualización de pack.
 */
sealed interface PackAction {
    /**
     * Escribe [file] en [target]; [replaces] es la ruta anterior que sustituye, si la hay.
     */
    data class Write(val file: NextFile, val target: String, val replaces: String?) : PackAction

    /** Borra el fichero en [path]. */
    data class Remove(val path: String) : PackAction

}
