package com.allavel.launcher.features.cloud.api

/** One player in a server player list. [uuid] may be null. */
data class PlayerEntry(val name: String, val uuid: String?)
