package com.allavel.launcher.features.discover.conflicts

import com.allavel.launcher.content.ContentFile
import com.allavel.launcher.content.ContentKind
import com.allavel.launcher.content.ContentProvider
import com.allavel.launcher.i18n.Tr

/**
 * Pure overlap detection. All state is an explicit argument and the installed set is
 * parsed once per snapshot: the caller indexes [installed] once and asks [overlap] per
 * card (a set lookup, plus a group-sized fallback scan only when the installed mod has
 * no resolvable slug).
 *
 * All conflict reasons are literal [Tr] strings declared in [ConflictStrings].
 */
object ConflictGroups {

    /** The known conflict groups. */
    val all: List<ConflictGroup> = listOf(
        ConflictGroup(
            "minimap", ConflictStrings.minimap,
            setOf("xaeros-minimap", "xaeros-minimap-fair", "journeymap", "voxelmap-updated", "voxelmap"),
        ),
        ConflictGroup(
            "world-map", ConflictStrings.worldMap,
            setOf("xaeros-world-map", "journeymap"),
        ),
        ConflictGroup(
            "renderer", ConflictStrings.renderer,
            setOf(
                "sodium", "embeddium", "rubidium", "magnesium", "optifabric",
                "optifine", "vulkanmod", "canvas-renderer",
            ),
        ),
        ConflictGroup(
            "shaders", ConflictStrings.shaders,
            setOf("iris", "oculus", "optifabric", "optifine"),
        ),
        ConflictGroup(
            "lighting", ConflictStrings.lighting,
            setOf("starlight", "phosphor", "scalablelux"),
        ),
        ConflictGroup(
            "recipes", ConflictStrings.recipes,
            setOf("jei", "rei", "roughly-enough-items", "emi"),
        ),
        ConflictGroup(
            "zoom", ConflictStrings.zoom,
            setOf("ok-zoomer", "zoomify", "logical-zoom", "wi-zoom"),
        ),
        ConflictGroup(
            "sorting", ConflictStrings.sorting,
            setOf("inventory-profiles-next", "inventory-sorter", "invtweaks", "inventory-tweaks-refoxed"),
        ),
        ConflictGroup(
            "dynamic-lights", ConflictStrings.dynamicLights,
            setOf(
                "lambdynamiclights", "sodium-dynamic-lights",
                "ryoamiclights", "dynamiclights-reforged",
            ),
        ),
    )

    /**
     * Lowercases and drops every non-letter/digit so slugs and jar names compare alike:
     * "ok-zoomer" becomes "okzoomer", and "OkZoomer-5.0" becomes "okzoomer50".
     */
    private fun norm(s: String): String =
        s.lowercase().filter { it.isLetterOrDigit() }

    /**
     * One enabled mod, parsed once. [slugs] is every provider slug recorded for the
     * file (via [ContentFile.ref] so it tracks the provider list, not a hardcoded one);
     * [stem] is the normalized jar name, the fallback key for slug-less mods.
     */
    data class Installed(
        val title: String,
        val slugs: Set<String>,
        val stem: String,
    )

    /** Index an instance's enabled mod files once per snapshot. */
    fun installed(files: List<ContentFile>): List<Installed> =
        files.filter { it.kind == ContentKind.MODS && it.enabled }.map { f ->
            Installed(
                title = f.displayName,
                slugs = ContentProvider.entries.mapNotNull { f.ref(it)?.slug?.lowercase() }.toSet(),
                stem = norm(f.baseName.substringBeforeLast('.')),
            )
        }

    /**
     * A mod with any recorded slug is matched only by exact slug; the jar-name fallback applies
     * only when it has none.
     */
    private fun matches(inst: Installed, slug: String): Boolean {
        if (slug in inst.slugs) return true
        // Slug-less mods (e.g. a local drop): fall back to a prefix match on the jar name,
        // ignoring keys too short to mean anything on a stem.
        if (inst.slugs.isEmpty()) {
            val key = norm(slug)
            // Four characters is the minimum key, so three-letter slugs like "jei", "rei" and
            // "emi" never match a slug-less jar by name.
            if (key.length >= 4 && inst.stem.startsWith(key)) return true
        }
        return false
    }

    /**
     * The overlap, if any: install [slug] over [installed] and do two mods fill the same
     * niche? Returns the conflicting installed mod's title plus the group's plain reason.
     *
     * Returns null (no conflict) when [slug] is null, [slug] is already installed, or no
     * group contains it.
     */
    fun overlap(slug: String?, installed: List<Installed>): Pair<String, Tr>? {
        if (slug == null) return null
        // Installed slugs are lowercased in installed() and group slugs are lowercase literals, so
        // all comparisons here are case-insensitive.
        val s = slug.lowercase()
        // Only an exact slug counts as already installed; a slug-less jar of the same mod is
        // instead skipped by the it != s check below.
        if (installed.any { s in it.slugs }) return null
        for (group in all) {
            if (s !in group.slugs) continue
            // The candidate's own slug is skipped so it never conflicts with itself. Groups are
            // scanned in list order and the first hit returns. For example, optifine sits in both
            // renderer and shaders. Installing it over iris misses renderer and reports the
            // shaders reason.
            installed.firstOrNull { inst -> group.slugs.any { it != s && matches(inst, it) } }
                ?.let { return it.title to group.why }
        }
        return null
    }
}
