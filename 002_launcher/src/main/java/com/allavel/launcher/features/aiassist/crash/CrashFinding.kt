package com.allavel.launcher.features.aiassist.crash

/**
 * A fact found in a crash log. It only describes the fact; it never renders it.
 */
sealed interface CrashFinding {

    /**
     * requiredBy, versionHint and requiredById may each be null; requiredById defaults to null, so
     * callers may leave it out.
     */
    data class MissingDependency(
        val dependency: String,
        val requiredBy: String?,
        val versionHint: String?,
        val requiredById: String? = null,
    ) : CrashFinding

    /**
     * Only the mod name is always set; entry may be null.
     */
    data class MixinFailure(val mod: String, val entry: ModEntry?) : CrashFinding

    data class IncompatibleMods(val mods: List<String>, val entries: List<ModEntry>) : CrashFinding

    /** The pack requires a different Java than the one running it. */
    data class JavaMismatch(val requiredJava: Int?, val runningJava: Int?) : CrashFinding

    /** [kind] hints at which memory ran out, or is null. */
    data class OutOfMemory(val kind: String?) : CrashFinding

    /** [files] are the copies of the same mod, found under [key]. */
    data class DuplicateMods(val key: String, val files: List<ModEntry>, val mentioned: Boolean) : CrashFinding
}
