package com.allavel.launcher.features.cloudsync

/** Thrown when a cloud item is not valid. */
class InvalidSyncItemException(message: String) : IllegalArgumentException(message)
