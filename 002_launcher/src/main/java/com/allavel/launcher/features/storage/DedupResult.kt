package com.allavel.launcher.features.storage

/** Outcome of a dedup run: files linked, bytes reclaimed, and what could not be done. */
data class DedupResult(val linked: Int, val savedBytes: Long, val unsupported: Int, val failed: Int)
