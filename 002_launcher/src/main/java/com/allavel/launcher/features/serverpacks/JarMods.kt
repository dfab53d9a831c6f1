package com.allavel.launcher.features.serverpacks

/** What a jar says about itself: its mod id(s), display name, and explicit client-only markers. */
data class JarMods(val ids: List<String>, val name: String?, val clientOnly: Boolean)
