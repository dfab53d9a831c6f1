/*
 * Holds a private suspend lookup from a string that returns null for every input.
 */
package com.allavel.launcher.features.hosting.local

private val localServerPairLambda: suspend (String) -> Pair<String, String>? = { null }
