package com.allavel.launcher.features.java

import com.allavel.launcher.game.java.JavaDetails

/** A custom java binary at [path], with its details if known. */
data class CustomJava(val path: String, val details: JavaDetails?, val exists: Boolean)
