package com.allavel.launcher.content

/** Un file candidato: versione upstream + file + compatibilità, con coordinate del provider. */
data class Candidate(
    val provider: ContentProvider,
    val projectId: String,
    val versionId: String,
    val versionNumber: String,
    val channel: ReleaseChannel,
    val file: RemoteFile,
    val gameVersions: List<String>,
    val loaders: List<String>,
    val required: List<DependencyRef>,
    val incompatible: List<String>,
    val ref: ProviderRef,
    val pageUrl: String,
    /** Dipendenze facoltative. */
    val optional: List<DependencyRef> = emptyList(),
) {
    /**
     * A blank title, whether empty or only whitespace, falls back to projectId, so the displayed
     * name is never left empty.
     */
    val projectTitle: String get() = ref.title.ifBlank { projectId }
    /** Senza URL il file non è scaricabile. */
    val downloadable: Boolean get() = file.url != null
}
