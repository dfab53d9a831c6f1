/*
 * A text element of the UI tree, carrying its text, style, tone and whether it is selectable.
 */
package com.allavel.launcher.features.modules.runtime

data class TextNode(
    override val id: String,
    override val key: String?,
    val text: String,
    val style: String,
    val tone: String,
    val selectable: Boolean,
) : UiNode
