package com.allavel.launcher.features.modules.runtime

/**
 * A committed page tree together with its event handlers and size figures.
 */
class UiTree(
    val root: PageNode,
    /** The page's event handlers, keyed by the [HandlerRef] UI nodes carry. */
    val handlers: Map<HandlerRef, org.mozilla.javascript.Function>,
    /** Total serialized nodes in this tree. */
    val nodeCount: Int,
    // Estimated serialized JSON size of this committed tree, in bytes.
    val serializedBytes: Long,
)
