package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentSource

/**
 * Builds enabled ContentFile entries for the pending drop items. The fingerprint is
 * only computed when the source identifies content by fingerprint.
 */
private fun identifyAllFiles(
    pending: List<DropItem>,
    source: ContentSource,
    service: DropInstallService,
): List<ContentFile> = pending.map { item ->
    ContentFile(
        contentKind = DropInstallService.contentKindOrMods(item.kind),
        path = item.detected.source,
        fileName = item.detected.name,
        enabled = true,
        size = item.detected.size,
        sha1 = item.sha1,
        sha512 = item.sha512,
        fingerprint = if (source.identifiesByFingerprint) {
            // The fingerprint is taken from the file at its source path, not from its name or
            // size.
            service.digests.fingerprint(item.detected.source)
        } else {
            // Sources that don't match by fingerprint get null, and no fingerprint is computed.
            null
        },
    )
}
