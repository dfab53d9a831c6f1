package com.allavel.launcher.features.ingame

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Returns a copy of this object with the given entries added or replaced. */
fun JsonObject.with(vararg pairs: Pair<String, JsonElement>) = JsonObject(this + pairs)
