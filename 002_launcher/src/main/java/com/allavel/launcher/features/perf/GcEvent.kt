package com.allavel.launcher.features.perf

/** One garbage-collection event: the heap size after it and whether it was a full GC. */
data class GcEvent(val afterMb: Int, val full: Boolean)
