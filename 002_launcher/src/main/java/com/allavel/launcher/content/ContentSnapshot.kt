package com.allavel.launcher.content

import com.allavel.launcher.i18n.UiText

/**
 * Snapshot inmutable del contenido de una instancia.
 */
data class ContentSnapshot(
    val files: List<ContentFile>,
    val scannedAt: Long,
    /** Fallos de identificación por fuente. */
    val identifyErrors: Map<ContentProvider, UiText> = emptyMap(),
) {
    /** Qué proyectos de Modrinth están presentes. */
    val installedProjectIds: Set<String>
        get() = installedIds(ContentProvider.MODRINTH)

    /** Proyectos instalados por proveedor. */
    private val idsByProvider: Map<ContentProvider, Set<String>> by lazy {
        // Every provider gets an entry, empty when no file references it, so getValue in
        // installedIds never throws. Duplicate project ids collapse into one.
        ContentProvider.entries.associateWith { provider ->
            files.mapNotNullTo(HashSet()) { it.ref(provider)?.projectId }
        }
    }

    /**
     * Built once on first call and reused, which is sound because files never changes after
     * construction.
     */
    fun installedIds(provider: ContentProvider): Set<String> =
        idsByProvider.getValue(provider)

    fun ofKind(kind: ContentKind): List<ContentFile> = files.filter { it.kind == kind }
}
