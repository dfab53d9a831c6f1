/*
 * A labeled toggle in the UI tree whose onChange names an entry in UiTree.handlers.
 */
package com.allavel.launcher.features.modules.runtime

data class SwitchNode(
    override val id: String,
    override val key: String?,
    val label: String,
    val checked: Boolean,
    val disabled: Boolean,
    val onChange: HandlerRef,
) : UiNode
