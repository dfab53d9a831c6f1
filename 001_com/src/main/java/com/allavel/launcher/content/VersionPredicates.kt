package com.allavel.launcher.content

/**
 * Decides whether a version satisfies a declared range. Range semantics
 * differ by dependency kind, so callers pass one explicitly.
 *
 * ### Fabric predicates
 *
 * A value is a list of predicates joined by whitespace, **all of which must
 * match**, and a range is a list of such values where **any** matching value
 * satisfies. A predicate is a pattern, optionally prefixed by one comparison
 * operator, matched against a version:
 *
 * - versions are compared numerically and component-wise, so `1.10.0` >
 *   `1.9.0`; shorter versions pad with zeros;
 * - a prerelease orders below its release (`1.0.0-alpha.1 < 1.0.0`), one with
 *   more fields is above its prefix (`1.0.0-alpha.2 > 1.0.0-alpha`), and
 *   numeric prerelease fields compare numerically (`alpha.2 > alpha.1`);
 * - `x`/`X`/`*` trailing components and a bare `*` are wildcards; a wildcard
 *   pattern without an operator (or with `=`) matches every version that
 *   starts with the given components (`1.20.*` matches any 1.20 version);
 * - an unparseable version or pattern yields `null` (unknown).
 *
 * ### Maven interval ranges
 *
 * Interval sets where `[1.0,6.0)` means 1 ≤ v < 6 and empty ends are
 * unbounded. A value may chain several intervals (`[1.0,2.0),(2.5,3.0]`),
 * any one matching satisfies, and `[1.0]` pins an exact version. A value
 * that does not start with an interval is accepted for any version.
 */
object VersionPredicates {

    /** A parsed version: dot-separated numeric core and an optional prerelease suffix. */
    data class Version(val core: List<Int>, val pre: String?) : Comparable<Version> {
        override fun compareTo(other: Version): Int {
            val n = maxOf(core.size, other.core.size)
            for (i in 0 until n) {
                // Missing components count as zero, so 1.0 and 1.0.0 compare as 0 while the
                // data-class equals still calls them different; matching therefore uses compareTo
                // rather than ==.
                val d = core.getOrElse(i) { 0 }.compareTo(other.core.getOrElse(i) { 0 })
                if (d != 0) return d
            }
            return when {
                pre == other.pre -> 0
                pre == null -> 1            // release > its prerelease
                other.pre == null -> -1
                else -> comparePre(pre, other.pre)
            }
        }

        // Fields dot-separated; pairs of numeric fields order numerically,
        // others lexically; more fields outrank their prefix.
        private fun comparePre(a: String, b: String): Int {
            val pa = a.split('.')
            val pb = b.split('.')
            for (i in 0 until minOf(pa.size, pb.size)) {
                // When only one field is numeric, the comparison is lexical, so "1" sorts below
                // "alpha".
                val na = pa[i].toIntOrNull()
                val nb = pb[i].toIntOrNull()
                val d = when {
                    na != null && nb != null -> na.compareTo(nb)
                    else -> pa[i].compareTo(pb[i])
                }
                if (d != 0) return d
            }
            return pa.size.compareTo(pb.size)
        }
    }

    // "1.2", "v1.2.3", "21-beta"; "_" is outside the grammar, so strings
    // such as "1.8.0_352" do not parse.
    private val VERSION = Regex("""^v?(\d+(?:\.\d+)*)(?:-([0-9A-Za-z.\-]+))?$""")

    fun parse(raw: String): Version? {
        // Build metadata after "+" is dropped, so "1.0.0+build.5" orders as 1.0.0.
        val s = raw.trim().substringBefore('+')
        val m = VERSION.matchEntire(s) ?: return null
        // The return leaves parse itself, so one field too large for Int makes the whole version
        // unparseable.
        val core = m.groupValues[1].split('.').map { it.toIntOrNull() ?: return null }
        val pre = m.groupValues[2].ifEmpty { null }
        return Version(core, pre)
    }

    fun isComparable(version: String): Boolean = parse(version) != null

    // --- Fabric predicate grammar ---------------------------------------

    /**
     * [version] against Fabric's OR list: true if any alternative matches,
     * false if none does, null if no alternative matches and some cannot be
     * evaluated.
     */
    fun matchesFabric(version: String, alternatives: List<String>): Boolean? {
        if (alternatives.isEmpty()) return true
        val results = alternatives.map { matchesFabric(version, it) }
        return when {
            // One true alternative outweighs any unknowns. The result is false only when every
            // alternative is false.
            results.any { it == true } -> true
            results.all { it == false } -> false
            else -> null
        }
    }

    /**
     * [version] against one whitespace-joined predicate string (all must match).
     */
    fun matchesFabric(version: String, predicate: String): Boolean? {
        val tokens = predicate.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Returns before the version is parsed, so a blank predicate passes even an unparseable
        // version.
        if (tokens.isEmpty()) return true
        val v = parse(version) ?: return null
        val results = tokens.map { fabricTerm(v, it) }
        return when {
            // One false term decides false even when other terms are unknown.
            results.any { it == false } -> false
            results.all { it == true } -> true
            else -> null
        }
    }

    private fun fabricTerm(v: Version, raw: String): Boolean? {
        if (raw == "*") return true
        // Longer operators are listed before their one-character prefixes, so ">=1.0" is never
        // read as ">" with the body "=1.0".
        val op = listOf(">=", "<=", ">", "<", "=", "~", "^").firstOrNull { raw.startsWith(it) }
        val bodyRaw = raw.removePrefix(op ?: "")
        if (bodyRaw == "*" || bodyRaw.isEmpty()) return true

        // x/X/* wildcards: without an operator (or with "=") the pattern
        // matches every version whose leading components equal the prefix.
        val wc = Regex("""^(\d+(?:\.\d+)*)\.[xX*](?:\.[xX*])*$""").matchEntire(bodyRaw)
        if (wc != null && (op == null || op == "=")) {
            val prefix = parse(wc.groupValues[1]) ?: return null
            // Prerelease is ignored here, so 1.20.1-beta matches "1.20.*", while "1" fails because
            // it has fewer components than the prefix.
            return v.core.size >= prefix.core.size && v.core.take(prefix.core.size) == prefix.core
        }

        // A wildcard with an ordering operator compares against its numeric prefix, so ">=1.20.x"
        // means ">=1.20", which pads to 1.20.0.
        val body = if (wc != null) wc.groupValues[1] else bodyRaw
        val range = parse(body) ?: return null
        // With "~", a one-component range bumps the major, so "~1" allows up to but not including
        // 2.
        return when (op) {
            "<" -> v < range
            ">" -> v > range
            "<=" -> v <= range
            ">=" -> v >= range
            "^" -> v >= range && v < bump(range, 0)   // same major
            "~" -> v >= range && v < bump(range, if (range.core.size >= 2) 1 else 0)
            else -> v.compareTo(range) == 0
        }
    }

    // Raise one component and drop what follows (^1.2.3 < 2, ~1.2.3 < 1.3).
    private fun bump(v: Version, index: Int): Version {
        val core = v.core.take(index + 1).toMutableList()
        // Pads with zeros when the version has fewer components than index + 1.
        while (core.size <= index) core.add(0)
        core[index]++
        return Version(core, null)
    }

    // --- Maven interval ranges ------------------------------------------

    /** [version] within any interval of [range]; a value that is not an interval accepts anything. */
    fun matchesMaven(version: String, range: String): Boolean? {
        // Only spaces are removed. Tabs stay and make the bounds fail to parse.
        val squashed = range.replace(" ", "")
        if (squashed.isEmpty() || squashed == "*") return true
        if (squashed.first() !in "[(") return true    // bare version: accepted

        val v = parse(version) ?: return null
        // Only bracketed groups are read. Commas and text between intervals are ignored.
        val intervals = Regex("""([\[(])([^\[\]()]*)([\])])""").findAll(squashed).toList()
        // The value starts with a bracket but holds no closed interval.
        if (intervals.isEmpty()) return null

        var sawUnknown = false
        for (m in intervals) {
            val (open, body, close) = m.destructured
            val parts = body.split(',')
            // "[,]" leaves both ends empty and accepts every version. Three or more parts cannot
            // be read.
            when (parts.size) {
                // [1.0] — a set with one element is an exact pin.
                1 -> parse(parts[0])?.let { if (v.compareTo(it) == 0) return true }
                    ?: run { sawUnknown = true }
                2 -> {
                    val min = parts[0].takeIf { it.isNotEmpty() }?.let(::parse)
                    val max = parts[1].takeIf { it.isNotEmpty() }?.let(::parse)
                    if ((parts[0].isNotEmpty() && min == null) || (parts[1].isNotEmpty() && max == null)) {
                        sawUnknown = true
                        continue
                    }
                    // "(" and ")" exclude their end. With "[1.0,6.0)", 6.0 fails, but 6.0-beta
                    // passes because a prerelease orders below its release.
                    val okMin = min == null || (if (open == "[") v >= min else v > min)
                    val okMax = max == null || (if (close == "]") v <= max else v < max)
                    if (okMin && okMax) return true
                }
                else -> sawUnknown = true
            }
        }
        // The result is false only when every interval could be read and none matched.
        return if (sawUnknown) null else false
    }

    // --- Dispatch ----------------------------------------------------------

    /** OR-list match with the kind's grammar; an empty list is unconstrained. */
    fun matches(version: String, range: List<String>, kind: RangeKind): Boolean? = when (kind) {
        RangeKind.FABRIC -> matchesFabric(version, range)
        // Alternatives, each in interval syntax.
        RangeKind.MAVEN -> {
            if (range.isEmpty()) true
            else {
                val results = range.map { matchesMaven(version, it) }
                if (results.any { it == true }) true
                else if (results.all { it == false }) false else null
            }
        }
    }

    /**
     * The lowest integer Java major satisfying [range], or null when nothing
     * in 8..40 matches (or the range cannot be read).
     */
    fun minimumJava(range: List<String>, kind: RangeKind): Int? =
        (8..40).firstOrNull { matches("$it", range, kind) == true }
}
