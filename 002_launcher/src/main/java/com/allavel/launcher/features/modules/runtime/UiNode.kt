package com.allavel.launcher.features.modules.runtime

/**
 * A node of the UI tree the renderer consumes; event handlers are carried as opaque
 * [HandlerRef]s. [key] is an optional identity key for the node.
 */
sealed interface UiNode {
    /**
     * Sealed, so every node type sits in this package and a `when` over UiNode can be exhaustive.
     */
    val id: String
    val key: String?
}
