/*
 * Builds the "after" snapshot for a safe content update by passing the clone's scanned content
 * files and cloneDir to ContentDelta.snapshot.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.instances.Instance
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** "After" snapshot: hashes the clone's scanned content files under [cloneDir]. */
internal class SafeContentUpdateAfter(
    private val cloneDir: Path,
    private val outer: SafeContentUpdate,
    private val clone: Instance,
) : suspend (CoroutineScope) -> Map<String, String> {
    /**
     * The scope argument is unused, and the scan runs on each call, so a call made after the clone
     * changes sees its current files.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, String> =
        ContentDelta.snapshot(cloneDir, outer.content.scan(clone.id).files)
}
