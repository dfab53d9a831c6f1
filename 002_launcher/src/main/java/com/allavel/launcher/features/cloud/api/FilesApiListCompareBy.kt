/*
 * Sorts directories before plain files; entries of the same kind tie.
 */
package com.allavel.launcher.features.cloud.api

import kotlin.comparisons.compareValues

/** Folders first. */
private class FilesApiListCompareBy : Comparator<RemoteFile> {
    /**
     * Negated flags put directories first, since false sorts before true.
     */
    override fun compare(a: RemoteFile, b: RemoteFile): Int =
        compareValues(!a.isDirectory, !b.isDirectory)
}
