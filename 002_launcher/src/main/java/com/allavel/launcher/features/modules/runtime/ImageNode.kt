package com.allavel.launcher.features.modules.runtime

import java.nio.file.Path

/** Deklarativ bild. */
data class ImageNode(
    override val id: String,
    override val key: String?,
    val src: String,
    val file: Path?,
    val alt: String,
    val width: Double?,
    val height: Double?,
    val cover: Boolean,
) : UiNode
