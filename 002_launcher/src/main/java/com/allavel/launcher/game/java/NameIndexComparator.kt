package com.allavel.launcher.game.java

import java.nio.file.Path

import kotlin.comparisons.compareValues

/** Sorts paths by the position of their file name in [names]. */
private class NameIndexComparator(private val names: List<String>) : Comparator<Path> {
  /**
   * Names not in the list get index -1, so they sort before every listed name.
   */
  override fun compare(a: Path, b: Path): Int =
    compareValues(names.indexOf(a.fileName.toString()), names.indexOf(b.fileName.toString()))
}
