package com.allavel.launcher.features.modpacks.update

/**
 * Un chemin de pack dangereux ou en doublon.
 */
class UnsafePackPathException(val path: String) : IllegalArgumentException("Unsafe or duplicate pack path: $path")
