package com.allavel.launcher.features.modules.runtime

import java.nio.file.Path

/** An `image` node. [src] is the raw `src` value. */
data class ImageNode(
    override val id: String,
    override val key: String?,
    val src: String,
    val file: Path?,
    val alt: String,
    val width: Double?,
    val height: Double?,
    val cover: Boolean
) : UiNode
