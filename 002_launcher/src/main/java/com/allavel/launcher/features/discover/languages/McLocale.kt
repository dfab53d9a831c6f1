package com.allavel.launcher.features.discover.languages

/** A language needs only a code and its name in its own language. */
data class McLocale(val code: String, val nativeName: String)
