/*
 * Holds a private suspend hook on a LocalServer whose body does nothing.
 */
package com.allavel.launcher.features.hosting.local

private val localServerBeforeStartLambda: suspend (LocalServer) -> Unit = {}
