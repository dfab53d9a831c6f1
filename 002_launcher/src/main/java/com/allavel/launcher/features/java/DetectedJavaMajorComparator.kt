package com.allavel.launcher.features.java

/** Newest detected first; an unreadable version sorts last. */
internal class DetectedJavaMajorComparator : Comparator<DetectedJava> {
    /**
     * A missing major counts as 0, below any real version.
     */
    override fun compare(a: DetectedJava, b: DetectedJava): Int =
        (b.java.details?.major ?: 0).compareTo(a.java.details?.major ?: 0)
}
