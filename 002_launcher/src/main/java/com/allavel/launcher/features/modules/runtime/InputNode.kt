/*
 * Declarative text input node with a label, optional current value and placeholder, length limit,
 * flags, and optional handler references for change and submit.
 */
package com.allavel.launcher.features.modules.runtime

data class InputNode(
    override val id: String,
    override val key: String?,
    val label: String,
    val value: String?,
    val placeholder: String?,
    val multiline: Boolean,
    val secret: Boolean,
    val maxLength: Int,
    val disabled: Boolean,
    val onChange: HandlerRef?,
    val onSubmit: HandlerRef?,
) : UiNode
