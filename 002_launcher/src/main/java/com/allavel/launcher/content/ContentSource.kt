package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadRequest
import com.allavel.launcher.instances.Instance
import java.nio.file.Path

/**
 * Fuente de contenido: identificación, resolución y descarga.
 */
interface ContentSource {
    /**
     * ContentSnapshot groups installed project ids under this same enum value.
     */
    val provider: ContentProvider
    /**
     * Relative weight of this source against others; only the number is defined here.
     */
    val precedence: Int
    /** Indica si la fuente identifica archivos por fingerprint. */
    val identifiesByFingerprint: Boolean get() = false

    /** Identifica los archivos locales contra la fuente. */
    suspend fun identify(files: List<ContentFile>): Map<String, ProviderRef>

    /** Metadata del proyecto remoto. */
    suspend fun findProject(idOrSlug: String): SourceProject?

    /** Descriptor de una versión concreta. Puede devolver null si no existe. */
    suspend fun candidate(versionId: String, projectId: String?): Candidate?

    /** Versiones compatibles con la instancia. */
    suspend fun candidates(projectId: String, instance: Instance, type: ProjectType): List<Candidate>

    /** Regla de instalación aplicada a un candidato ya resuelto. */
    fun isCompatible(candidate: Candidate, instance: Instance, type: ProjectType): Boolean

    /** Títulos actuales de proyectos remotos, por id. */
    suspend fun projectTitles(projectIds: Collection<String>): Map<String, String>

    /** Actualizaciones disponibles para los archivos dados. */
    suspend fun updates(instance: Instance, files: List<ContentFile>): List<ContentUpdate>

    /** Petición de descarga de un candidato hacia `target`. */
    fun downloadRequest(candidate: Candidate, target: Path): DownloadRequest

    /** Notas públicas de las versiones comprendidas en un update. */
    suspend fun changelogs(instance: Instance, update: ContentUpdate): List<VersionChangelog> = emptyList()

    /** Versiones que el usuario puede elegir; por defecto, los candidatos
     *  compatibles de la instancia. */
    suspend fun versionChoices(
        projectId: String,
        instance: Instance,
        type: ProjectType,
        all: Boolean,
    ): List<VersionChoice> = candidates(projectId, instance, type)
        .map { VersionChoice(it, null, null, ChangelogFormat.MARKDOWN, true) }

    /** Changelog público de una versión concreta. Devuelve null si la fuente no
     *  ofrece uno. */
    suspend fun changelog(candidate: Candidate): VersionChangelog? = null
}
