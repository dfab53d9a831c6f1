package com.allavel.launcher.features.bulk

/** The action a bulk operation performs. */
enum class BulkAction {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinals.
     */
    UPDATE, MEMORY, JAVA, ADD_PACK
}
