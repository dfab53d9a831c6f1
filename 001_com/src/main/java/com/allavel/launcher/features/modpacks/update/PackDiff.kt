package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.features.modpacks.install.PackFile
import com.allavel.launcher.features.modpacks.install.PackManifest
import com.allavel.launcher.features.modpacks.install.PackPaths

/**
 * Works out what an update would change, without touching the disk.
 */
internal object PackDiff {
    /** Whether [path] is protected from being changed by pack updates. */
    fun isProtected(path: String): Boolean = PackPaths.isProtected(path)

    /** The lock key of [path]: a disabled file and its enabled name describe one item. */
    fun lockKey(path: String): String = path.removeSuffix(".disabled")

    /** The identity of a pack item; null for a path that can't be keyed safely. */
    fun itemKey(path: String): String? = PackPaths.key(path)?.removeSuffix(".disabled")

    /**
     * Builds the plan in two passes: the new list first, then the old files it did not claim. The
     * manifest is keyed by item key, and an old file that is kept stays under its old key.
     */
    fun compute(
        old: List<PackFile>,
        next: List<NextFile>,
        current: (String) -> CurrentFile?,
        userProjects: Map<String, String>,
        locked: Set<String>,
    ): PackUpdatePlan {
        val actions = mutableListOf<PackAction>()
        val kept = mutableListOf<KeptFile>()
        val manifest = linkedMapOf<String, PackFile>()

        // Key the new list once, rejecting unsafe paths and duplicate keys.
        val nextKeyed = next.map { file ->
            (itemKey(file.path) ?: throw UnsafePackPathException(file.path)) to file
        }
        val nextKeys = hashSetOf<String>()
        // One duplicate fails the whole plan. Paths whose keys differ only by `.disabled` collide
        // here, since both name one item.
        nextKeyed.forEach { (key, file) -> if (!nextKeys.add(key)) throw UnsafePackPathException(file.path) }

        // The installed list drops unsafe paths and keeps only the first file of a duplicate key.
        val oldKeyed = old.mapNotNull { file -> itemKey(file.path)?.let { it to file } }.distinctBy { it.first }
        val oldByKey = oldKeyed.toMap()
        val keyOf = oldKeyed.associate { (key, file) -> file to key }
        // Old files that left the pack, indexed by the project they came from, so a file renamed between versions still finds its old copy.
        val oldByProject = mutableMapOf<String, MutableList<PackFile>>()
        oldKeyed.forEach { (key, file) ->
            file.project?.let { project -> if (key !in nextKeys) oldByProject.getOrPut(project) { mutableListOf() }.add(file) }
        }
        // Old keys already matched to a new file. Each old file is matched at most once, and
        // matched files are skipped by the removal pass.
        val consumed = hashSetOf<String>()
        // Locked paths are keyed like pack paths, so locking either the enabled or the disabled
        // name locks the item. Locked paths that cannot be keyed are ignored.
        val lockedKeys = locked.mapNotNullTo(hashSetOf(), ::itemKey)

        fun isLocked(key: String) = key in lockedKeys

        for ((key, file) in nextKeyed) {
            if (PackPaths.isProtectedKey(key)) {
                // Protection is checked before anything else, including the user's own copy.
                kept += KeptFile(file.path, KeepReason.PROTECTED)
                continue
            }
            // The old copy of this item: the same key, or else an unused old file of the same project.
            val prior = oldByKey[key] ?: file.project?.let { project ->
                oldByProject[project]?.firstOrNull { keyOf.getValue(it) !in consumed }
            }
            if (prior != null) {
                val priorKey = keyOf.getValue(prior)
                consumed += priorKey
                val disk = current(prior.path)
                val myCopy = file.project?.let { userProjects[it] }
                when {
                    disk == null -> {
                        kept += KeptFile(
                            file.path,
                            if (myCopy != null) KeepReason.USER_COPY else KeepReason.REMOVED_BY_USER,
                        )
                        // The old entry stays in the manifest, so later updates still see the item
                        // as removed by the user rather than as new.
                        manifest[priorKey] = prior
                    }
                    // A lock goes ahead of the hash check.
                    isLocked(priorKey) -> {
                        kept += KeptFile(disk.actualPath, KeepReason.LOCKED)
                        manifest[priorKey] = prior
                    }
                    !disk.sha1.equals(prior.sha1, ignoreCase = true) -> {
                        // The file differs from what the pack installed; leave it alone.
                        kept += KeptFile(disk.actualPath, KeepReason.MODIFIED)
                        manifest[priorKey] = prior
                    }
                    // This applies only under the same key. A renamed item still goes through a
                    // write, even when its hash already matches.
                    priorKey == key && disk.sha1.equals(file.sha1, ignoreCase = true) -> {
                        // The user already runs the new version. Keep, adopt.
                        manifest[key] = file.toPackFile()
                    }
                    // The pack moved this file to a name the user already has their own copy under.
                    priorKey != key && current(file.path) != null -> {
                        kept += KeptFile(file.path, KeepReason.USER_FILE)
                        manifest[priorKey] = prior
                    }
                    else -> {
                        // Carry the disabled state over, from where the file actually sat.
                        val destination = if (disk.enabled) file.path else file.path + ".disabled"
                        // The old copy's on-disk path goes with the write. It is null only for
                        // items with no old copy.
                        actions += PackAction.Write(file, destination, disk.actualPath)
                        manifest[key] = file.toPackFile()
                    }
                }
            } else {
                val disk = current(file.path)
                // The user already has this project, under a path of their own.
                val myCopy = file.project?.let { userProjects[it] }
                when {
                    // The user's copy wins even when a file already sits at the pack's path.
                    myCopy != null -> kept += KeptFile(myCopy, KeepReason.USER_COPY)
                    disk != null && disk.sha1.equals(file.sha1, ignoreCase = true) -> {
                        // A file on disk already matches a file that is new in this version. Adopt it into the manifest.
                        manifest[key] = file.toPackFile()
                    }
                    // A different file at the new path is never overwritten.
                    disk != null -> kept += KeptFile(disk.actualPath, KeepReason.USER_FILE)
                    else -> {
                        // A pack file that arrives disabled is written under its disabled name.
                        val destination = if (file.disabledWhenNew) file.path + ".disabled" else file.path
                        actions += PackAction.Write(file, destination, null)
                        manifest[key] = file.toPackFile()
                    }
                }
            }
        }

        // Removals = old files that are gone now. Protected paths, locked files and hash drift are kept rather than deleted.
        for ((key, file) in oldKeyed) {
            if (key in consumed || key in nextKeys || PackPaths.isProtectedKey(key)) continue
            // The disk is read at the old path, so a disabled copy is found through actualPath.
            val disk = current(file.path) ?: continue // already gone: nothing to do
            if (isLocked(key)) {
                kept += KeptFile(disk.actualPath, KeepReason.LOCKED)
                // A locked leftover stays in the manifest, so it is tracked again next update.
                manifest[key] = file
            } else if (!disk.sha1.equals(file.sha1, ignoreCase = true)) {
                // A modified file stays on disk but leaves the manifest, so the pack stops
                // tracking it.
                kept += KeptFile(disk.actualPath, KeepReason.MODIFIED)
            } else {
                actions += PackAction.Remove(disk.actualPath)
            }
        }

        // Manifest order is insertion order: entries from the new list first, then locked
        // leftovers.
        return PackUpdatePlan(actions, kept, PackManifest(files = manifest.values.toList()))
    }
}
