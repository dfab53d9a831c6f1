package com.allavel.launcher.features.modules.host

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** The [JsonElement]'s content when it is a string primitive, or null when it is not one. */
internal fun JsonElement.asStringOrNull(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** True for a plain (non-symlinked) regular file, without following links. */
internal fun Path.isRegularNoFollow(): Boolean = Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS)
