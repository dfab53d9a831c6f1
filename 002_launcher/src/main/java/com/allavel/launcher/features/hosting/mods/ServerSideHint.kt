package com.allavel.launcher.features.hosting.mods

/**
 * Guess at whether a mod is needed on the server side.
 */
enum class ServerSideHint { REQUIRED, OPTIONAL, UNKNOWN }
