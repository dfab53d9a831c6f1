package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.JarMetadata
import java.nio.file.Path

/** Detection result for one dropped file or folder. */
data class Detected(
    val source: Path,
    val name: String,
    val isFolder: Boolean = false,
    val kind: DropKind? = null,
    val rejection: DropRejection? = null,
    /** Optional detail text. */
    val detail: String? = null,
    val size: Long = 0,
    /** Metadata read from the jar, if any. */
    val jar: JarMetadata? = null,
    /** The jar is a legacy Forge jar. */
    val legacyForge: Boolean = false,
    /** The jar carries no metadata. */
    val noMetadata: Boolean = false,
    /** Server-plugin API, if detected. */
    val plugin: PluginApi? = null,
    /** Format of a dropped pack, if detected. */
    val packFormat: DroppedPackFormat? = null,
    /** Proposed world folder prefix, if any. */
    val worldPrefix: String? = null,
    /** Also usable as a data pack. */
    val alsoDataPack: Boolean = false,
) {
    /** Accepted: a kind was detected and nothing rejected it. */
    val ok get() = kind != null && rejection == null
}
