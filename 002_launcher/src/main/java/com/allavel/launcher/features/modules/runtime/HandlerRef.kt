package com.allavel.launcher.features.modules.runtime

/** A reference to a handler (node id + prop name). */
data class HandlerRef(val nodeId: String, val prop: String)
