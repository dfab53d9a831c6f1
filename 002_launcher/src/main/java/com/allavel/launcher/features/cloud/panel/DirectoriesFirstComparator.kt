package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.RemoteFile

// Ordenación de las listas del gestor: directorios antes que ficheros.
private class DirectoriesFirstComparator : Comparator<RemoteFile> {
    /**
     * Negating makes directories false, and false sorts before true.
     */
    override fun compare(a: RemoteFile, b: RemoteFile): Int =
        compareValues(!a.isDirectory, !b.isDirectory)
}
