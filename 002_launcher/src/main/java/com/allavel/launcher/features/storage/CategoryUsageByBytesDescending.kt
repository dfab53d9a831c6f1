/*
 * Orders CategoryUsage entries by bytes, largest first; equal byte counts compare as equal.
 */
package com.allavel.launcher.features.storage

object CategoryUsageByBytesDescending {

    class Comparator : kotlin.Comparator<CategoryUsage> by compareByDescending<CategoryUsage>({ it.bytes })
}
