package com.allavel.launcher.content

/** Gives every pending file a fingerprint: the identified one if known, else one computed from its path. */
private fun InstanceContent.fingerprintFiles(pending: List<ContentFile>): List<ContentFile> =
    pending.map { f ->
        f.copy(fingerprint = f.identity?.fingerprint ?: digests.fingerprint(f.path))
    }
