package com.allavel.launcher.game

import com.allavel.launcher.core.platform.PlatformInfo
import com.allavel.launcher.game.model.OsRule
import com.allavel.launcher.game.model.Rule
import com.allavel.launcher.game.model.VersionRange

/**
 * Mojang rules evaluation.
 *
 * Semantics: rules are evaluated in order, each rule matching the context
 * sets the action (allow/disallow) at its position. No rule = allowed. At
 * the end, the last matching rule wins; if no rule matches → disallow.
 */
object Rules {
    fun allows(rules: List<Rule>?, context: RuleContext): Boolean {
        if (rules.isNullOrEmpty()) return true // no rules → always included
        // Starts false, so a non-empty list matching nothing disallows; any action other than
        // "allow" disallows.
        var result = false
        for (rule in rules) {
            if (matches(rule, context)) {
                result = (rule.action == "allow")
            }
        }
        return result
    }

    /**
     * A rule with neither os nor features matches every context.
     */
    fun matches(rule: Rule, context: RuleContext): Boolean {
        rule.os?.let { os ->
            if (!osMatches(os, context.platform)) return false
        }
        // Each feature must be present exactly when expected is true; {demo_user: false} matches
        // only without demo_user.
        rule.features?.let { features ->
            val ok = features.all { (name, expected) ->
                context.features.contains(name) == expected
            }
            if (!ok) return false
        }
        return true
    }

    private fun osMatches(os: OsRule, platform: PlatformInfo): Boolean {
        if (os.name != null && os.name != platform.os.mojangName) return false
        if (os.arch != null && !archMatches(os.arch, platform)) return false
        // "version" field = Mojang regex on the host OS version; an invalid
        // regex counts as not matching.
        if (os.version != null) {
            val matched = runCatching { Regex(os.version).containsMatchIn(platform.osVersion) }.getOrDefault(false)
            if (!matched) return false
        }
        // versionRange: compared segment by segment, INCLUSIVE min, EXCLUSIVE max.
        os.versionRange?.let { range ->
            range.min?.let { min -> if (compareVersions(platform.osVersion, min) < 0) return false }
            // With max "10.0", osVersion "10.0.0" compares equal and is rejected.
            range.max?.let { max -> if (compareVersions(platform.osVersion, max) >= 0) return false }
        }
        return true
    }

    /**
     * Unrecognised arch names never match, so such a rule applies nowhere.
     */
    private fun archMatches(arch: String, platform: PlatformInfo): Boolean = when (arch.lowercase()) {
        "aarch64", "arm64" -> platform.mojangArch == "arm64"
        "x86_64", "x64", "amd64" -> platform.mojangArch == "x64"
        "arm", "arm32" -> platform.mojangArch == "arm32"
        "x86" -> platform.mojangArch == "x86"
        else -> false
    }

    /** Numeric comparison segment by segment on '.', '-' and '_', non-numeric = 0. */
    fun compareVersions(a: String, b: String): Int {
        // Missing segments count as 0: "1.0" equals "1", "1.10" exceeds "1.9", "10-beta" equals
        // "10.0".
        val pa = a.split('.', '-', '_').map { it.toIntOrNull() ?: 0 }
        val pb = b.split('.', '-', '_').map { it.toIntOrNull() ?: 0 }
        val size = maxOf(pa.size, pb.size)
        for (i in 0 until size) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }
}
