package com.allavel.launcher.core.net

import java.nio.file.Path

/**
 * A content checksum: an algorithm name and the expected hex digest.
 */
data class Checksum(
    val algorithm: String, // "SHA-1", "SHA-256", "SHA-512"
    val hex: String,
) {
    init {
        // Any other algorithm name fails construction with IllegalArgumentException.
        require(algorithm in setOf("SHA-1", "SHA-256", "SHA-512")) { "Unsupported checksum algorithm $algorithm" }
    }

    companion object {
        /**
         * Null or blank hex yields null instead of a checksum, so absent digests can be dropped
         * with listOfNotNull.
         */
        fun sha1(hex: String?) = hex?.takeIf { it.isNotBlank() }?.let { Checksum("SHA-1", it) }
        fun sha256(hex: String?) = hex?.takeIf { it.isNotBlank() }?.let { Checksum("SHA-256", it) }
        fun sha512(hex: String?) = hex?.takeIf { it.isNotBlank() }?.let { Checksum("SHA-512", it) }

        /**
         * Hashes [file] once (not once per checksum) and returns the first checksum that does
         * NOT match, or null if all match / there are none.
         */
        fun firstMismatch(file: Path, checksums: List<Checksum>): Checksum? {
            if (checksums.isEmpty()) return null
            val actual = Hashing.hashFile(file, checksums.map { it.algorithm })
            // Relies on hashFile returning digests in the same order as the algorithms passed. Hex
            // comparison ignores case.
            return checksums.zip(actual).firstOrNull { (c, a) -> !c.hex.equals(a, ignoreCase = true) }?.first
        }
    }

    /** True when [file] hashes to this checksum (single-checksum convenience). */
    fun matches(file: Path): Boolean = firstMismatch(file, listOf(this)) == null
}
