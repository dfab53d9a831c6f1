package com.allavel.launcher.features.java

/** One full scan, grouped for the page. */
data class JavaListing(
    val managed: List<ManagedJava>,
    val system: List<DetectedJava>,
    val custom: List<CustomJava>,
)
