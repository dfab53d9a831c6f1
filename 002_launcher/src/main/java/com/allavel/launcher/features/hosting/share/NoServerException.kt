package com.allavel.launcher.features.hosting.share

import java.io.IOException

/** No Minecraft server answered at [host]:[port]. */
class NoServerException(val host: String, val port: Int, detail: String) :
    IOException("No Minecraft server answered at $host:$port ($detail)")
