package com.allavel.launcher.features.modules.runtime

/**
 * Strict SemVer 2.0 helpers for module versions. No build metadata participates in ordering.
 */
object SemVer {
    /**
     * Caps input length before the regex runs; a full match is at most 94 characters anyway.
     */
    const val MAX_LENGTH = 160
    val REGEX = Regex(
        "^(0|[1-9]\\d{0,8})\\.(0|[1-9]\\d{0,8})\\.(0|[1-9]\\d{0,8})" +
            "(?:[-+][0-9A-Za-z.-]{1,64})?$",
    )

    fun isValid(v: String): Boolean = v.length <= MAX_LENGTH && REGEX.matches(v)

    /**
     * SemVer precedence: compares the numeric MAJOR.MINOR.PATCH core as arbitrary-precision integers
     * (no overflow), then prerelease per SemVer 2.0 §11 (a version without prerelease outranks one
     * with; dot-separated identifiers compare numerically if both numeric, else lexically). Build
     * metadata is ignored. Assumes both inputs are valid.
     */
    fun compare(a: String, b: String): Int {
        // Build metadata is stripped first, so "1.2.3+a" and "1.2.3+b" compare as equal.
        val ma = CORE.matchEntire(a.substringBefore('+'))
        val mb = CORE.matchEntire(b.substringBefore('+'))
        // Lexical fallback keeps the result deterministic if an input doesn't match.
        if (ma == null || mb == null) return a.compareTo(b) // unreachable for validated inputs
        for (i in 1..3) {
            val c = ma.groupValues[i].toBigInteger().compareTo(mb.groupValues[i].toBigInteger())
            if (c != 0) return c
        }
        val pa = ma.groupValues[4]
        val pb = mb.groupValues[4]
        if (pa.isEmpty() && pb.isEmpty()) return 0
        if (pa.isEmpty()) return 1 // a is the release, greater
        if (pb.isEmpty()) return -1
        val xa = pa.split('.')
        val xb = pb.split('.')
        for (i in 0 until minOf(xa.size, xb.size)) {
            // Example: "alpha.2" < "alpha.10" because 2 < 10 numerically, not by text.
            val na = xa[i].toBigIntegerOrNull()
            val nb = xb[i].toBigIntegerOrNull()
            val c = when {
                na != null && nb != null -> na.compareTo(nb)
                na != null -> -1 // numeric < alphanumeric
                nb != null -> 1
                else -> xa[i].compareTo(xb[i])
            }
            if (c != 0) return c
        }
        // All shared identifiers are equal here, so "1.0.0-alpha" < "1.0.0-alpha.1".
        return xa.size.compareTo(xb.size) // fewer identifiers = smaller
    }

    private val CORE = Regex("^(\\d+)\\.(\\d+)\\.(\\d+)(?:-(.+))?$")
}
