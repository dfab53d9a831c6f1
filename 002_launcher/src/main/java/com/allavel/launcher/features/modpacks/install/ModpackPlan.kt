package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.game.loaders.LoaderType

/**
 * The normalized result of resolving a pack: the values an engine produced for it, independent
 * of the format it came from.
 */
data class ModpackPlan(
    val name: String,
    val version: String,
    val minecraftVersion: String,
    val loader: LoaderType,
    val loaderVersion: String?,
    val downloads: List<PlannedDownload>,
    val manual: ManualStep? = null,
    /** Path prefixes whose files are taken over as overrides. */
    val overridePrefixes: List<String>,
    val optionalFiles: OptionalFiles,
    val rules: PlanRules,
    /** Files already provided by the engine, if any. */
    val embedded: EmbeddedFiles? = null,
    /** Icon the engine obtained, already in memory. */
    val icon: ByteArray? = null,
    /** Memory recommended for the instance, in MiB, if the format declares it. */
    val memoryMb: Int? = null,
) {
    /**
     * The path a file must be written to, given whether the pack declared it optional. With
     * [OptionalFiles.DISABLED], optional files get a `.disabled` suffix.
     */
    fun targetPath(path: String, optional: Boolean): String =
        if (optional && optionalFiles == OptionalFiles.DISABLED) "$path.disabled" else path

    /**
     * Compiled once in the companion and shared by every isSafeVersionId call.
     */
    companion object {
        /**
         * An accepted version id: starts with a letter or digit, followed by at most 63 letters,
         * digits, '.', '_', '+', ' ' or '-'.
         */
        private val SAFE_VERSION = Regex("^[A-Za-z0-9][A-Za-z0-9._+ -]{0,63}$")

        /**
         * The pattern admits '.', so a second check rejects any "..": "1.20.1-forge" passes,
         * "1..2" fails. The first character must be a letter or digit, so ".x" or "-x" fail, and
         * an id is at most 64 characters.
         */
        fun isSafeVersionId(version: String): Boolean =
            SAFE_VERSION.matches(version) && ".." !in version
    }
}
