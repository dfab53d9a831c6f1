@file:JvmName("InstanceAccessKt")

package com.allavel.launcher.features.modules.host

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** The string content of a JSON string value, or null if it isn't one. */
internal fun JsonElement.asStringOrNull(): String? =
    (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/** True when this path exists and is a regular file (NOT following symlinks). */
internal fun Path.isRegularNoFollow(): Boolean =
    Files.isRegularFile(this, LinkOption.NOFOLLOW_LINKS)
