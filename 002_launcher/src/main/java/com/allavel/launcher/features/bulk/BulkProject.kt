package com.allavel.launcher.features.bulk

import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider

/**
 * One content project and the instances it is installed in, as used by bulk actions.
 */
data class BulkProject(
    val kind: ContentKind,
    val provider: ContentProvider,
    val projectId: String,
    val title: String,
    /** Instances this project is installed into. */
    val instanceIds: Set<String>,
) {
    /**
     * Provider name and project id joined by a colon: provider "P" and id "abc" give "P:abc".
     */
    val key: String get() = "${provider.name}:$projectId"
}
