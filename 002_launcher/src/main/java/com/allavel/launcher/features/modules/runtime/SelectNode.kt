/*
 * Selection UI node holding the current value, its options, a disabled flag and a handler
 * reference for changes.
 */
package com.allavel.launcher.features.modules.runtime

data class SelectNode(
    override val id: String,
    override val key: String?,
    val label: String,
    val value: String,
    val options: List<SelectOption>,
    val disabled: Boolean,
    val onChange: HandlerRef) : UiNode
