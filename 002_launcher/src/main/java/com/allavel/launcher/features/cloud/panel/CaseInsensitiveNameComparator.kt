package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.RemoteFile

import java.util.Locale

// Segundo nivel de la ordenación: si el comparador anterior empata, se
// comparan los nombres sin distinguir mayúsculas/minúsculas.
private class CaseInsensitiveNameComparator(
    private val primary: Comparator<RemoteFile>,
) : Comparator<RemoteFile> {
    override fun compare(a: RemoteFile, b: RemoteFile): Int {
        val previousCompare = primary.compare(a, b)
        // Names only break ties that the primary comparator leaves at zero.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Locale.ROOT keeps lowercasing independent of the device locale.
            compareValues(a.name.lowercase(Locale.ROOT), b.name.lowercase(Locale.ROOT))
        }
    }
}
