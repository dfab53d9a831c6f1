package com.allavel.launcher.features.modtools.check

/**
 * Outcome of the Java check.
 *
 * @property major installed/managed runtime major version, or null when unknown
 * @property managed whether the runtime is the launcher-managed runtime
 */
data class JavaStatus(val major: Int?, val managed: Boolean, val versionRequires: Int?)
