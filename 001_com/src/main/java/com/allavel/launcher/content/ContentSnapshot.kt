package com.allavel.launcher.content

import com.allavel.launcher.i18n.UiText

/**
 * The files found in an instance's content directories, after a scan.
 */
data class ContentSnapshot(
    val files: List<ContentFile>,
    /** When the scan was taken. */
    val modified: Long,
    /** Identification errors per provider. */
    val identifyErrors: Map<ContentProvider, UiText> = emptyMap(),
) {
    /** Installed Modrinth project ids. */
    val installedProjectIds: Set<String>
        get() = installedIds(ContentProvider.MODRINTH)

    /**
     * Built once per snapshot on first use. Every provider gets an entry, so getValue cannot
     * throw; files lacking a ref for a provider are skipped, and repeated ids collapse.
     */
    private val idsByProvider: Map<ContentProvider, Set<String>> by lazy {
        ContentProvider.entries.associateWith { provider ->
            files.mapNotNullTo(HashSet()) { it.ref(provider)?.projectId }
        }
    }

    /**
     * Installed project ids per provider, each provider answering with its
     * own ids.
     */
    fun installedIds(provider: ContentProvider): Set<String> =
        idsByProvider.getValue(provider)

    fun ofKind(kind: ContentKind) = files.filter { it.kind == kind }
}
