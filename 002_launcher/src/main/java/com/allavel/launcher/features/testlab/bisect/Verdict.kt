package com.allavel.launcher.features.testlab.bisect

/**
 * Oordeel over één geteste set.
 *  - failed: deze case levert de foute uitkomst op (= de bug treedt op)
 *  - timedOut: de test liep in een timeout
 */
data class Verdict(val failed: Boolean, val timedOut: Boolean = false)
