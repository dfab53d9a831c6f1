package com.allavel.launcher.features.hosting.cloud

/**
 * Orders regions by code with String.compareTo, which is case-sensitive and lexicographic.
 */
private class RegionCodeComparator : Comparator<CloudRegion> {
    override fun compare(a: CloudRegion, b: CloudRegion): Int = a.code.compareTo(b.code)
}
