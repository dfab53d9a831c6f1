/*
 * Names the stages that a bisect run reports through BisectProgress.phase.
 */
package com.allavel.launcher.features.testlab.bisect

enum class BisectPhase { REPRODUCE, NO_MODS, HALVING, PAIR_SEARCH, VERIFY }
