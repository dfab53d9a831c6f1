package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.ModPlatform
import com.allavel.launcher.features.safety.MalwareFinding

/** A found problem, with the concrete resolutions the check engine proposes. */
sealed interface ModProblem {
    /**
     * Can be empty: InfectedSystem always returns an empty list, so callers must not assume there
     * is a fix to apply.
     */
    val fixes: List<ModFix>

    data class MissingDependency(
        val dependencyId: String,
        val range: String,
        val requiredBy: List<String>,
        override val fixes: List<ModFix>,
    ) : ModProblem

    /**
     * platforms is a Set, so each platform appears at most once.
     */
    data class WrongLoader(
        val mod: String,
        val fileName: String,
        val platforms: Set<ModPlatform>,
        override val fixes: List<ModFix>,
    ) : ModProblem

    data class WrongMinecraft(
        val mod: String,
        val fileName: String,
        val range: String,
        override val fixes: List<ModFix>,
    ) : ModProblem

    data class Duplicate(
        val modId: String,
        val keep: String,
        val others: List<String>,
        override val fixes: List<ModFix>,
    ) : ModProblem

    data class Incompatible(
        val mod: String,
        val other: String,
        val range: String,
        override val fixes: List<ModFix>,
    ) : ModProblem

    /** A mod demands a newer Java than the current one. */
    data class JavaTooOld(
        val required: Int,
        val current: Int,
        val requiredBy: String?,
        override val fixes: List<ModFix>,
    ) : ModProblem

    /** A mod jar with malware findings. */
    data class SuspiciousJar(
        val mod: String,
        val fileName: String,
        val findings: List<MalwareFinding>,
        override val fixes: List<ModFix>,
    ) : ModProblem

    /**
     * A threat found on the system itself at the given paths rather than in a mod jar,
     * so there is no jar to disable and no fixes are offered.
     */
    data class InfectedSystem(val paths: List<String>) : ModProblem {
        /**
         * A getter rather than a constructor property, so fixes stays out of equals, hashCode,
         * toString and copy and never holds anything.
         */
        override val fixes: List<ModFix>
            get() = emptyList()
    }
}
