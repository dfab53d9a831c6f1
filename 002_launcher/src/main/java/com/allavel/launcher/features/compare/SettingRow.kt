/*
 * Holds one setting's two compared values and reports whether they match.
 */
package com.allavel.launcher.features.compare

data class SettingRow(val key: SettingKey, val a: String, val b: String) {
    /**
     * Uses case-sensitive string equality, so "2G" against "2g" is DIFFERENT.
     */
    val state: DiffState get() = if (a == b) DiffState.SAME else DiffState.DIFFERENT
}
