package com.allavel.launcher.features.modpacks.export

import java.nio.file.Path

/** Resolves CurseForge file references for the given local files. */
interface CfFileLookup {
    /**
     * Suspends, so call it from a coroutine; results use String keys like the input map.
     */
    suspend fun lookup(files: Map<String, Path>): Map<String, CfFileRef>
}
