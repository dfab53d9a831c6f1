package com.allavel.launcher.features.modules.runtime

/**
 * Chat element of the UI node tree: onSend must be set, while onInstanceChange and onReset may be
 * null.
 */
data class ChatNode(
    override val id: String,
    override val key: String?,
    val instances: List<SelectOption>,
    val instanceId: String?,
    val placeholder: String?,
    val onSend: HandlerRef,
    val onInstanceChange: HandlerRef?,
    val onReset: HandlerRef?,
) : UiNode
