package com.allavel.launcher.content

/**
 * A dependency a release declares: the project it needs and, when the release pins one, the exact
 * version. Either may be absent (a pin alone names its project only through the fetched version).
 */
data class DependencyRef(
    val projectId: String?,
    val versionId: String? = null,
)
