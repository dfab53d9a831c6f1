package com.allavel.launcher.features.storage

import java.nio.file.Path

/** A dedup group: a [canonical] file and its [duplicates]. */
data class DedupGroup(val canonical: Path, val duplicates: List<Path>, val size: Long, val sha256: String) {
    /** Bytes hard-linking this group saves: one [size] per duplicate. */
    val savedBytes: Long get() = size * duplicates.size
}
