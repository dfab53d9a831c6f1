package com.allavel.launcher.features.modwatch

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.game.loaders.LoaderType

/**
 * Reglas puras de las vigilancias.
 */
object ModWatchRules {

    /** Tope de vigilancias guardadas. */
    const val MAX_WATCHES = 100

    /** ¿Es la misma instancia, mod y versión (pendiente o ya cumplida)? */
    fun sameTarget(
        w: ModWatch,
        provider: ContentProvider,
        projectId: String,
        minecraftVersion: String,
        loader: LoaderType,
    ): Boolean =
        w.provider == provider &&
            w.projectId == projectId &&
            w.minecraftVersion == minecraftVersion &&
            w.loader == loader

    /**
     * Añade una vigilancia sin duplicar (un mod se vigila una sola vez
     * por versión y loader) y topando la lista en [MAX_WATCHES] para
     * que el archivo no crezca sin fin.
     */
    fun add(watches: List<ModWatch>, watch: ModWatch): List<ModWatch> {
        // A duplicate returns the list unchanged, even when the stored watch was already
        // fulfilled, so its foundAt is kept.
        if (watches.any {
                sameTarget(
                    it, watch.provider, watch.projectId,
                    watch.minecraftVersion, watch.loader,
                )
            }
        ) return watches
        // takeLast drops the oldest entries first: with 100 stored, adding one keeps the last 99
        // plus the new watch.
        return (watches + watch).takeLast(MAX_WATCHES)
    }

    /** Las vigilancias que siguen esperando una versión. */
    fun pending(watches: List<ModWatch>): List<ModWatch> =
        watches.filter { it.foundAt == null }
}
