package com.allavel.launcher.features.servers.join

import com.allavel.launcher.features.servers.JoinRequirement
import com.allavel.launcher.features.servers.ServerListing
import com.allavel.launcher.features.servers.protocol.MinecraftText
import com.allavel.launcher.game.loaders.LoaderType
import com.allavel.launcher.game.loaders.LoaderVersion
import com.allavel.launcher.instances.Instance

/**
 * Pure join decision logic: these functions only pick what to join with or create.
 */
object JoinRules {

    /** Loaders accepted when a requirement names no loader. */
    val VANILLA_COMPATIBLE: Set<LoaderType> =
        setOf(LoaderType.VANILLA, LoaderType.FABRIC, LoaderType.QUILT)

    /**
     * Builds a [Game][JoinRequirement.Game] requirement for a *hosted* server from live identity,
     * with [preferFirst] set. For Forge/NeoForge the [loaderVersion] is pinned.
     */
    fun forHostedServer(
        software: String?,
        minecraftVersion: String?,
        loaderVersion: String? = null,
    ): JoinRequirement.Game {
        val loader = LoaderType.forServerSoftware(software)
        // Only Forge and NeoForge keep the build; for other loaders it is dropped, so any build
        // can join.
        val pinnedForgeBuild = loaderVersion
            ?.takeIf { loader == LoaderType.FORGE || loader == LoaderType.NEOFORGE }
        return JoinRequirement.Game(
            versions = listOfNotNull(minecraftVersion),
            loader = loader,
            preferFirst = true,
            loaderVersion = pinnedForgeBuild,
        )
    }

    /**
     * Version preference order from a resolved requirement. [manifestOrder] is ids newest→oldest.
     * The requirement's versions are sorted by manifest position; with preferFirst the first
     * version the requirement lists is moved to the front.
     */
    fun orderedVersions(
        requirement: JoinRequirement.Game,
        manifestOrder: List<String>,
    ): List<String> {
        val rank = manifestOrder.withIndex().associate { it.value to it.index }
        val known = requirement.versions.distinct()
        // Ids missing from the manifest sort last, and the stable sort keeps their listed order.
        val sorted = known.sortedWith(compareBy { rank[it] ?: Int.MAX_VALUE })
        val head = known.firstOrNull()?.takeIf { requirement.preferFirst }
        // With versions [1.20.1, 1.20.4] and manifest [1.20.4, 1.20.1], sorted is [1.20.4,
        // 1.20.1], and preferFirst turns it back into [1.20.1, 1.20.4]. Empty versions give an
        // empty list.
        return if (head == null) sorted else listOf(head) + sorted.filter { it != head }
    }

    /** A specific loader build requires the exact type AND exact version ([loaderVersion] non-null). */
    fun loaderOk(instance: Instance, requirement: JoinRequirement.Game): Boolean {
        val loader = requirement.loader ?: return instance.loader in VANILLA_COMPATIBLE
        if (loader.id !in instance.loader.compatibleIds) return false
        // Once a build is pinned, a merely compatible loader type is rejected; the type must match
        // exactly.
        return requirement.loaderVersion == null ||
            (instance.loader == loader && instance.loaderVersion == requirement.loaderVersion)
    }

    /** Whether an instance can run the requirement: version in the set (empty set = any) and loader OK. */
    fun isCompatible(instance: Instance, requirement: JoinRequirement.Game): Boolean =
        (requirement.versions.isEmpty() || instance.minecraftVersion in requirement.versions) &&
            loaderOk(instance, requirement)

    /**
     * Filters [instances] to compatible ones and sorts them: most recently used first, then the
     * version earlier in [ordered], then the exact loader, then the newer loader version.
     */
    fun compatible(
        instances: List<Instance>,
        requirement: JoinRequirement.Game,
        ordered: List<String>,
    ): List<Instance> {
        val rank = ordered.withIndex().associate { it.value to it.index }
        // With no loader named, vanilla counts as exact, so at equal recency and version it ranks
        // above Fabric or Quilt.
        val exactLoader = requirement.loader ?: LoaderType.VANILLA
        // Never-played instances count as 0 and sort last by recency. Because false sorts before
        // true, the exact loader comes first.
        return instances.filter { isCompatible(it, requirement) }.sortedWith(
            compareByDescending<Instance> { it.lastPlayedAt ?: 0L }
                .thenBy { rank[it.minecraftVersion] ?: Int.MAX_VALUE }
                .thenBy { it.loader != exactLoader }
                .thenByDescending { it.loaderVersion },
        )
    }

    /**
     * Selectable versions for "new instance": [ordered] restricted to installable ([manifestOrder]),
     * or [releases] if the requirement names no versions.
     */
    fun creatableVersions(
        ordered: List<String>,
        manifestOrder: List<String>,
        releases: List<String>,
    ): List<String> {
        // The ordered list is empty only when the requirement names no versions, meaning any
        // version, so all releases are offered.
        if (ordered.isEmpty()) return releases
        val known = manifestOrder.toHashSet()
        // This keeps the preference order and drops versions that cannot be installed. The result
        // can be empty.
        return ordered.filter { it in known }
    }

    /** Full resolution for a requirement given current state — the single join decision. */
    fun plan(
        requirement: JoinRequirement.Game,
        instances: List<Instance>,
        manifestOrder: List<String>,
        releases: List<String>,
    ): JoinPlan {
        // Computed once so the instance ranking and the creatable list share one order.
        val ordered = orderedVersions(requirement, manifestOrder)
        return JoinPlan(
            ordered = ordered,
            compatible = compatible(instances, requirement, ordered),
            creatable = creatableVersions(ordered, manifestOrder, releases),
        )
    }

    /** The loader to install for a "new instance": the exact loader when specified, else vanilla. */
    fun newInstanceLoader(requirement: JoinRequirement.Game): LoaderType = requirement.loader ?: LoaderType.VANILLA

    /**
     * The loader build version string to install. [required] is the exact build from
     * [JoinRequirement.Game.loaderVersion] (Forge/NeoForge). Otherwise picks
     * recommended > stable > first build. Returns null for vanilla.
     */
    fun loaderBuild(loader: LoaderType, builds: List<LoaderVersion>, required: String?): String? =
        if (loader == LoaderType.VANILLA) null
        else required ?: builds.firstOrNull { it.recommended }?.version
            ?: builds.firstOrNull { it.stable }?.version
            ?: builds.firstOrNull()?.version

    /**
     * Derives a requirement from a joined Minecraft version name (a link's version field or a MOTD).
     * The loader is left unset.
     *
     * Families (e.g. `1.2.x`) are expanded to every installable version in that minor
     * (newest→oldest). Several mentioned versions expand to the manifest range between the newest
     * and the oldest of them, newest first. All results set `preferFirst = true`.
     */
    fun requirementFromVersionName(versionName: String?, manifestOrder: List<String>): JoinRequirement.Game {
        val known = manifestOrder.toHashSet()
        val mentioned = (versionName?.let { ServerListing.versionsIn(it) } ?: emptyList())
            .filter { it in known }
        val plain = versionName?.let { MinecraftText.plain(it) } ?: ""

        // An explicit "X.Y.x" mention stands for the whole family.
        if (
            mentioned.size == 1 &&
            isFamily(mentioned[0]) &&
            plain.contains("${mentioned[0]}.x", ignoreCase = true)
        ) {
            // Family loads the entire family, from newest to oldest.
            return JoinRequirement.Game(
                versions = manifestOrder.filter { inFamily(it, mentioned[0]) },
                preferFirst = true,
            )
        }

        // Zero mentions give empty versions, which any instance satisfies.
        if (mentioned.size <= 1) {
            return JoinRequirement.Game(
                versions = mentioned,
                preferFirst = true,
            )
        }

        // Several mentions: take every manifest version between the newest and the oldest mentioned.
        val firstIdx = mentioned.minOf { v -> manifestOrder.indexOfFirst { matchesVersion(it, v) } }
        // Every mention is a manifest id and matches itself, so neither index search can return
        // -1; a family mention stretches the range to its oldest member.
        val lastIdx = mentioned.maxOf { v -> manifestOrder.indexOfLast { matchesVersion(it, v) } }
        // The range is inclusive. With manifest [1.21, 1.20.6, 1.20.5, 1.20.4] and mentions 1.20.4
        // and 1.20.6, this gives [1.20.6, 1.20.5, 1.20.4].
        val inOrder = manifestOrder.subList(firstIdx, lastIdx + 1)
        val newest = inOrder[0]
        return JoinRequirement.Game(
            versions = listOf(newest) + inOrder.filter { it != newest },
            preferFirst = true,
        )
    }

    /**
     * Whether a single [v] mention matches a manifest [candidate]: a family covers itself and any
     * version under it, while a concrete version matches exactly.
     */
    private fun matchesVersion(candidate: String, v: String): Boolean =
        if (isFamily(v)) inFamily(candidate, v) else candidate == v

    /** A version is a family when it has exactly one dot (e.g. `1.2`, not `1.2.5`). */
    private fun isFamily(v: String): Boolean = v.count { it == '.' } == 1

    /** Whether [id] is the bare [family] or starts with "[family]." (e.g. `1.2` covers `1.2.5`). */
    private fun inFamily(id: String, family: String): Boolean {
        // The trailing dot keeps `1.2` from covering `1.20`.
        return id == family || id.startsWith("$family.")
    }
}
