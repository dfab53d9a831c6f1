package com.allavel.launcher.features.hosting.plugins

/** A release was found but holds no jar that can be installed safely (e.g. no file hash). */
class NoInstallableFileException(message: String) : Exception(message)
