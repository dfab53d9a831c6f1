package com.allavel.launcher.features.repair

import java.nio.file.Path

/**
 * Orders paths by file name alone, so parent directories never affect the order.
 */
private class PathFileNameComparator : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int = a.fileName.toString().compareTo(b.fileName.toString())
}
