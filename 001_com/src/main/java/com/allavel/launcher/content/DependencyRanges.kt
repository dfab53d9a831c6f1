/*
 * Checks version-range dependencies between mod jars being added and jars already installed for
 * one loader. Both checks keep only mods on the loader's accepted platforms and index versions by
 * id, with the first one seen winning. Each declared range is then tested with
 * VersionPredicates.matches, and only an explicit false counts as a conflict.
 */
package com.allavel.launcher.content

import com.allavel.launcher.game.loaders.LoaderType

object DependencyRanges {
    /**
     * These dependency ids are skipped in both checks, so loader and game requirements never count
     * as conflicts.
     */
    private val IGNORED = setOf(
        "minecraft", "java", "fabricloader", "fabric-loader", "quilt_loader",
        "forge", "neoforge", "fml", "javafml"
    )

    /**
     * Quilt also accepts Fabric mods and NeoForge also accepts Forge. Vanilla yields an empty set,
     * which filters out every mod, so both checks return empty lists.
     */
    fun platforms(loader: LoaderType): Set<ModPlatform> = when (loader) {
        LoaderType.FABRIC -> setOf(ModPlatform.FABRIC)
        LoaderType.QUILT -> setOf(ModPlatform.QUILT, ModPlatform.FABRIC)
        LoaderType.FORGE -> setOf(ModPlatform.FORGE)
        LoaderType.NEOFORGE -> setOf(ModPlatform.NEOFORGE, ModPlatform.FORGE)
        LoaderType.VANILLA -> emptySet()
    }

    data class Outdated(val file: ContentFile, val modId: String, val version: String, val range: String, val neededBy: String)
    data class Unsatisfied(val file: ContentFile, val neededBy: String, val modId: String, val range: String, val version: String)

    fun outdated(
        newJars: List<Pair<String, JarMetadata>>,
        installed: List<Pair<ContentFile, JarMetadata>>,
        loader: LoaderType
    ): List<Outdated> {
        val plats = platforms(loader)
        val installedById = HashMap<String, Pair<ContentFile, String>>()
        for ((f, meta) in installed) {
            for (m in meta.mods.filter { it.platform in plats }) {
                val v = m.version ?: continue
                installedById.putIfAbsent(m.id, f to v)
            }
        }
        /**
         * Ids supplied by the new jars themselves, including provides aliases. A dependency met
         * here is never checked against installed files.
         */
        val newProvided = newJars.flatMap { (_, meta) -> meta.mods.map { it.id } + meta.mods.flatMap { it.provides } }.toSet()

        val out = LinkedHashMap<ContentFile, Outdated>()
        for ((title, meta) in newJars) {
            for (mod in meta.mods.filter { it.platform in plats }) {
                for (dep in mod.depends) {
                    if (dep.id in IGNORED) continue
                    if (dep.id in newProvided) continue
                    if (dep.range.isEmpty()) continue
                    val (file, version) = installedById[dep.id] ?: continue
                    // A null result means the match is undetermined, and it is not reported.
                    if (VersionPredicates.matches(version, dep.range, dep.kind) == false) {
                        // One entry per installed file: the first failing dependency found for
                        // that file is kept.
                        out.putIfAbsent(file, Outdated(file, dep.id, version, dep.rangeText, title))
                    }
                }
            }
        }
        return out.values.toList()
    }

    fun unsatisfiedBy(
        newJar: JarMetadata,
        installed: List<Pair<ContentFile, JarMetadata>>,
        loader: LoaderType
    ): List<Unsatisfied> {
        val plats = platforms(loader)
        val provided = HashMap<String, String>()
        for (m in newJar.mods.filter { it.platform in plats }) {
            val v = m.version ?: continue
            provided.putIfAbsent(m.id, v)
            for (p in m.provides) provided.putIfAbsent(p, v)
        }
        val out = mutableListOf<Unsatisfied>()
        for ((file, meta) in installed) {
            for (mod in meta.mods.filter { it.platform in plats }) {
                for (dep in mod.depends) {
                    if (dep.id in IGNORED || dep.range.isEmpty()) continue
                    val v = provided[dep.id] ?: continue
                    if (VersionPredicates.matches(v, dep.range, dep.kind) == false) {
                        out += Unsatisfied(file, mod.displayName, dep.id, dep.rangeText, v)
                    }
                }
            }
        }
        // Keeps one entry per file path and dependency id, even when several mods in that file
        // fail the same dependency.
        return out.distinctBy { it.file.path to it.modId }
    }
}
