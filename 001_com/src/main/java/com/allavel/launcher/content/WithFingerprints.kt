package com.allavel.launcher.content

/** [withFingerprints] ensure each file has its fingerprint (computed if needed). */
private fun InstanceContent.withFingerprints(pending: List<ContentFile>): List<ContentFile> =
    pending.map { f ->
        val fingerprint = f.identity?.fingerprint ?: digests.fingerprint(f.path)
        // Files are hashed only when no identity fingerprint exists.
        f.copy(fingerprint = fingerprint)
    }
