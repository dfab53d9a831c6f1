/*
 * Row outcomes: equal, differing, or present on only one side.
 */
package com.allavel.launcher.features.compare

enum class DiffState { SAME, DIFFERENT, ONLY_A, ONLY_B }
