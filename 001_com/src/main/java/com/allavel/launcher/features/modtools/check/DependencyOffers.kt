package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.ProviderRef
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.instances.Instance

/**
 * Finds a concrete install offer for a [ModFix.InstallDependency] fix — a
 * specific, compatible version of an installable mod that should satisfy the
 * missing dependency.
 *
 * Offers come from either provider (Modrinth or CurseForge), depending on
 * which one provided the installed file that requires the missing dependency.
 */
object DependencyOffers {

    // Slug of the project that satisfies a dependency declared under a
    // different mod id.
    private val HINTS = mapOf(
        "fabric" to "fabric-api",
        "fabric_api" to "fabric-api",
        "architectury" to "architectury-api",
        "owo" to "owo-lib",
        "yet_another_config_lib_v3" to "yacl",
        "cloth_config" to "cloth-config",
        "kotlinforforge" to "kotlin-for-forge",
        "quilted_fabric_api" to "qsl",
        "forgeconfigapiport" to "forge-config-api-port",
        "puzzleslib" to "puzzles-lib",
    )

    /**
     * Lowercases and keeps only letters and digits, so "Fabric API", "fabric-api" and "fabric_api"
     * all compare as "fabricapi".
     */
    private fun normalize(s: String?) = s.orEmpty().lowercase().filter { it.isLetterOrDigit() }

    /** True when [slug]/[title] looks like the mod that provides [modId]. */
    fun matchesHint(modId: String, slug: String?, title: String?): Boolean {
        // Any "fabric-" module id, e.g. "fabric-networking-api-v1", is treated as satisfied by the
        // Fabric API project itself.
        val cand = setOf(
            normalize(modId),
            HINTS[modId]?.let { normalize(it) },
            if (modId.startsWith("fabric-")) "fabricapi" else null,
        ).filterNotNull().toSet()
        return normalize(slug) in cand || normalize(title) in cand
    }

    /**
     * Which dependency project should satisfy missing [modId]? Prefer a hint
     * match (slug/title points at the mod's API/library); only when exactly
     * one required dep exists does it win unconditionally — if several deps
     * exist and none matches, neither is "the" dependency, so don't guess.
     */
    fun <T> pick(modId: String, deps: List<T>, slug: (T) -> String?, title: (T) -> String?): T? {
        val matches = deps.filter { matchesHint(modId, slug(it), title(it)) }
        // A single hint match wins. With zero or several matches, only a lone dependency is
        // accepted; two or more deps give null.
        return matches.singleOrNull() ?: deps.singleOrNull()
    }

    suspend fun find(
        services: AppServices,
        instance: Instance,
        fix: ModFix.InstallDependency,
    ): DependencyOffer? {
        val snapshot = services.content.identify(instance.id)
        val requiring = snapshot.files.filter { it.path in fix.requiredBy }

        // Files are tried in order, Modrinth before CurseForge for each file, and the first offer
        // found is returned.
        for (file in requiring) {
            val mrRef = file.ref(ContentProvider.MODRINTH)
            if (mrRef != null) {
                modrinthOffer(
                    services, instance, fix.modId, mrRef.versionId,
                    snapshot.installedIds(ContentProvider.MODRINTH),
                )?.let { return it }
            }

            val cfRef = file.curseforge
            if (cfRef != null) {
                curseForgeOffer(services, instance, fix.modId, cfRef, snapshot.installedIds(ContentProvider.CURSEFORGE))
                    ?.let { return it }
            }
        }
        return null
    }

    private suspend fun modrinthOffer(
        services: AppServices,
        instance: Instance,
        modId: String,
        versionId: String,
        installed: Set<String>,
    ): DependencyOffer? {
        val version = services.modrinth.versionOrNull(versionId) ?: return null
        val required = version.dependencies
            .filter { it.dependencyType == "required" && it.projectId != null && it.projectId !in installed }
        if (required.isEmpty()) return null

        val projects = services.modrinth.projects(required.mapNotNull { it.projectId })
            .associateBy { it.id }
        val dep = pick(modId, required, { projects[it.projectId]?.slug }, { projects[it.projectId]?.title }) ?: return null
        val project = projects[dep.projectId] ?: return null

        // The dependency may declare a concrete version; prefer that one when
        // it belongs to the project and is compatible, otherwise fall back to
        // resolving a compatible version of the project.
        val pinned = dep.versionId?.let { pinId ->
            services.content.source(ContentProvider.MODRINTH).candidate(pinId, project.id)
                ?.takeIf { it.projectId == project.id }
                ?.takeIf { services.content.source(ContentProvider.MODRINTH).isCompatible(it, instance, ProjectType.MOD) }
        }
        // A resolve failure means no offer rather than an exception.
        val candidate = pinned
            ?: runCatching { services.content.resolveRoot(ContentProvider.MODRINTH, instance, ProjectType.MOD, project.id, null) }.getOrNull()
            ?: return null
        // Final guard: never offer something that isn't the dependency itself.
        if (candidate.projectId != project.id) return null
        // The author is best-effort. A failed lookup or a missing "Owner" member leaves it null.
        val author = runCatching { services.modrinth.members(project.id).firstOrNull { it.role.equals("Owner", ignoreCase = true) }?.user?.username }.getOrNull()
        return DependencyOffer(modId, candidate, project.title, author, ContentProvider.MODRINTH)
    }

    private suspend fun curseForgeOffer(
        services: AppServices,
        instance: Instance,
        modId: String,
        ref: ProviderRef,
        installed: Set<String>,
    ): DependencyOffer? {
        val api = services.curseforgeApi
        // A non-numeric id makes toInt throw; runCatching turns that and any API failure into "no
        // offer".
        val file = runCatching { api.file(ref.projectId.toInt(), ref.versionId.toInt()) }.getOrNull() ?: return null
        // Drop dependencies the instance already has installed.
        val required = file.requiredDependencies.filter { it.toString() !in installed }
        if (required.isEmpty()) return null
        // If the lookup fails the map is empty, so pick may still return a lone id, but the next
        // line then yields null.
        val mods = runCatching { api.mods(required) }.getOrNull().orEmpty().associateBy { it.id }
        val depId = pick(modId, required, { mods[it]?.slug }, { mods[it]?.name }) ?: return null
        val mod = mods[depId] ?: return null
        val candidate = runCatching {
            services.content.resolveRoot(ContentProvider.CURSEFORGE, instance, ProjectType.MOD, mod.id.toString(), null)
        }.getOrNull() ?: return null
        // Same guard as for Modrinth: the resolved file must belong to the chosen mod.
        if (candidate.projectId != mod.id.toString()) return null
        return DependencyOffer(modId, candidate, mod.name, mod.authors.firstOrNull()?.name, ContentProvider.CURSEFORGE)
    }
}
