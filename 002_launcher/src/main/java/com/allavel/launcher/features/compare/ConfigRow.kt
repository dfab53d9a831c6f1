/*
 * One compared config file: its path relative to config/ and its state.
 */
package com.allavel.launcher.features.compare

data class ConfigRow(val path: String, val state: DiffState)
