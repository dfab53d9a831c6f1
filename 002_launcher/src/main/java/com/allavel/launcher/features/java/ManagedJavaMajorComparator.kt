/*
 * Orders launcher runtimes by their marker's major version, highest first; equal versions compare
 * as ties.
 */
package com.allavel.launcher.features.java

/** Newest runtime first. */
internal class ManagedJavaMajorComparator : Comparator<ManagedJava> {
    override fun compare(a: ManagedJava, b: ManagedJava): Int =
        b.runtime.marker.majorVersion.compareTo(a.runtime.marker.majorVersion)
}
