package com.allavel.launcher.features.ingame

/** A request the launcher refuses or could not serve; the game gets [code] and the message. */
class BridgeError(val code: String, message: String) : Exception(message)
