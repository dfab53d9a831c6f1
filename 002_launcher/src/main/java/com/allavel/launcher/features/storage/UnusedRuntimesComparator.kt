/*
 * Orders installed runtimes by comparing the file name of each runtime's directory path as
 * strings.
 */
package com.allavel.launcher.features.storage

import com.allavel.launcher.game.java.InstalledRuntime

class UnusedRuntimesComparator<T : Comparable<T>?> : Comparator<InstalledRuntime> {
    override fun compare(a: InstalledRuntime, b: InstalledRuntime) = compareValues(a.directory.fileName.toString(), b.directory.fileName.toString())
}
