package com.allavel.launcher.features.dropinstall

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentSource

/**
 * Convert drop records to [ContentFile]s, mapping each item's kind to a content kind (mods when it
 * has none). Fingerprints are computed only when [source] identifies files by fingerprint.
 */
fun DropInstallService.asModFiles(
    items: List<DropItem>,
    source: ContentSource,
): List<ContentFile> =
    items.map { item ->
        ContentFile(
            kind = DropInstallService.contentKindOrMods(item.kind),
            location = item.detected.source,
            displayName = item.detected.name,
            enabled = true,
            sizeBytes = item.detected.size,
            sha1 = item.sha1,
            sha512 = item.sha512,
            fingerprint = if (source.identifiesByFingerprint) digests.fingerprint(item.detected.source) else null,
        )
    }
