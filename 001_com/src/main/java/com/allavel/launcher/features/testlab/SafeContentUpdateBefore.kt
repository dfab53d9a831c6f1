/*
 * Builds the "before" snapshot for a safe content update by passing the real instance's scanned
 * content files and realDir to ContentDelta.snapshot.
 */
package com.allavel.launcher.features.testlab

import com.allavel.launcher.instances.Instance
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope

/** "Before" snapshot: hashes the instance's scanned content files under [realDir]. */
internal class SafeContentUpdateBefore(
    private val realDir: Path,
    private val outer: SafeContentUpdate,
    private val instance: Instance,
) : suspend (CoroutineScope) -> Map<String, String> {
    /**
     * The scope argument is unused, and the scan runs on each call, so the result reflects the
     * instance's files when it is invoked.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<String, String> =
        ContentDelta.snapshot(realDir, outer.content.scan(instance.id).files)
}
