package com.allavel.launcher.features.modtools.check

import com.allavel.launcher.content.JarMetadata
import com.allavel.launcher.content.ModEntry
import com.allavel.launcher.content.ModPlatform
import com.allavel.launcher.content.VersionPredicates
import com.allavel.launcher.game.loaders.LoaderType
import java.nio.file.Path

/**
 * Le calcul des problèmes de lancement, pur et sans IO.
 *
 * Deux vues sont volontairement distinctes :
 *  - [loadedEntries] = ce que le loader chargera. Un fichier multi-plateforme n'est
 *    chargé que par la plateforme du loader.
 *  - [check] = problèmes. Les doublons se résolvent AVANT requiert : un jar qui va
 *    être désactivé ne doit ni satisfaire une dépendance ni alimenter le contrat
 *    incompatible-avec.
 */
internal object PreLaunchRules {

  /**
   * Java minimum d'une version de Minecraft.
   * null si la version ne se parse pas : on ne devine pas.
   */
  fun javaForMinecraft(minecraftVersion: String): Int? {
    // Only for literals in this file, which are expected to parse.
    fun at(s: String) = VersionPredicates.parse(s)!!
    val v = VersionPredicates.parse(minecraftVersion) ?: return null
    return when {
      (v.core.firstOrNull() ?: 0) >= 26 -> 25
      v >= at("1.20.5") -> 21
      v >= at("1.18") -> 17
      v >= at("1.17") -> 16
      else -> 8
    }
  }

  /** Fournis par le jeu, les loaders ou la JVM : ils ne sont jamais signalés comme dépendances manquantes. */
  fun builtins(loader: LoaderType, minecraftVersion: String): Set<String> {
    val common = setOf("minecraft", "java", "mixinextras")
    val loaderSpecific = when (loader) {
      LoaderType.FABRIC -> setOf("fabricloader", "fabric-loader")
      LoaderType.QUILT -> setOf("quilt_loader", "fabricloader", "fabric-loader")
      LoaderType.FORGE -> setOf("forge", "javafml", "lowcodefml", "fml")
      LoaderType.NEOFORGE -> setOf("neoforge", "javafml", "lowcodefml", "fml") +
          // "forge" n'est présumé fourni que sur 1.20.1
          (if (minecraftVersion == "1.20.1") setOf("forge") else emptySet())
      LoaderType.VANILLA -> emptySet()
    }
    return common + loaderSpecific
  }

  /**
   * Les entrées que ce loader chargera réellement.
   * Un fichier multi-plateforme n'est chargé que par la plateforme du loader,
   * à défaut par une plateforme de repli.
   *
   * [connector] élargit aux entrées fabric sous Forge/NeoForge.
   */
  fun loadedEntries(
    meta: JarMetadata,
    loader: LoaderType,
    minecraftVersion: String,
    connector: Boolean = false,
  ): List<ModEntry> {
    fun entriesOf(platform: ModPlatform) = meta.mods.filter { it.platform == platform }
    return when (loader) {
      LoaderType.FABRIC -> entriesOf(ModPlatform.FABRIC)
      LoaderType.QUILT -> entriesOf(ModPlatform.QUILT).ifEmpty { entriesOf(ModPlatform.FABRIC) }
      LoaderType.FORGE -> entriesOf(ModPlatform.FORGE).ifEmpty {
        if (connector) entriesOf(ModPlatform.FABRIC) else emptyList()
      }
      LoaderType.NEOFORGE -> entriesOf(ModPlatform.NEOFORGE).ifEmpty {
        // Avant 1.20.5 (ou version illisible), NeoForge charge aussi les entrées Forge ;
        // hors 1.20.1, seulement celles qui ne dépendent pas de forge.
        val forgeOldExtension =
          VersionPredicates.parse(minecraftVersion)?.let { it < VersionPredicates.parse("1.20.5")!! } ?: true
        entriesOf(ModPlatform.FORGE)
          .filter { forgeOldExtension && (minecraftVersion == "1.20.1" || it.dependency("forge") == null) }
          .ifEmpty { if (connector) entriesOf(ModPlatform.FABRIC) else emptyList() }
      }
      LoaderType.VANILLA -> emptyList()
    }
  }

  /** Les problèmes de l'instance, résolus comme ils le seront au lancement. */
  fun check(input: CheckInput): List<ModProblem> {
    // Vanilla loads no mods, so nothing is checked.
    if (input.loader == LoaderType.VANILLA) return emptyList()
    val mc = input.minecraftVersion
    val mcParsable = VersionPredicates.isComparable(mc)
    // Sans métadonnée lisible, un fichier n'est pas une mod, l'étape déclarative ne le juge pas.
    val mods = input.files.filter { it.meta.mods.isNotEmpty() }

    // Connector présent : les entrées fabric sont chargées sous Forge/NeoForge.
    val connector = mods.any { f -> f.meta.mods.any { it.id == "connector" } }
    val problems = mutableListOf<ModProblem>()

    // Filtre loader puis doublons. La résolution précède la vérification des
    // dépendances : une copie qui va être désactivée ne doit pas satisfaire une
    // dépendance.
    val loaded = linkedMapOf<ModFile, List<ModEntry>>()
    for (f in mods) {
      val entries = loadedEntries(f.meta, input.loader, mc, connector)
      if (entries.isEmpty()) {
        // Aucune entrée pour ce loader : le jeu ne le charge pas, rien d'autre à juger.
        val name = f.meta.mods.first().displayName
        problems += ModProblem.WrongLoader(
          mod = name,
          fileName = f.fileName,
          platforms = f.meta.platforms,
          fixes = listOf(ModFix.Disable(f.path, name)),
        )
      } else {
        // Server-only entries are removed only after the loader check. A file with nothing but
        // server-only entries gets no WrongLoader problem, yet provides no ids.
        loaded[f] = entries.filter { !it.serverOnly }
      }
    }

    // Doublons : même id chargé par plusieurs jars.
    // On nomme tous les concurrents.
    val byId = linkedMapOf<String, MutableList<Pair<ModFile, ModEntry>>>()
    for ((f, entries) in loaded) {
      // Each file counts at most once per id, even when it declares that id twice.
      for (e in entries.distinctBy { it.id }) byId.getOrPut(e.id) { mutableListOf() }.add(f to e)
    }

    val duplicateLosers = mutableSetOf<ModFile>()
    for ((id, copies) in byId) {
      // Ids loaded by a single file are not duplicates.
      if (copies.map { it.first }.distinct().size < 2) continue
      // La version déclarée prime, à défaut le fichier le plus récent gagne.
      val ranked = copies.sortedWith { a, b ->
        val va = a.second.version?.let(VersionPredicates::parse)
        val vb = b.second.version?.let(VersionPredicates::parse)
        // Puts the higher declared version first. If either version is missing or unparsable, or
        // both are equal, the more recently modified file wins.
        val byVersion = if (va != null && vb != null) vb.compareTo(va) else 0
        byVersion.takeIf { it != 0 } ?: b.first.modified.compareTo(a.first.modified)
      }
      val keep = ranked.first()
      // The kept file is never listed among the losers or offered for disabling.
      val losers = ranked.drop(1).filter { it.first != keep.first }
      duplicateLosers += losers.map { it.first }
      problems += ModProblem.Duplicate(
        modId = id,
        keep = keep.first.fileName,
        others = losers.map { it.first.fileName },
        fixes = losers.map { (f, e) -> ModFix.Disable(f.path, "${e.displayName} ${e.version.orEmpty()}".trim()) },
      )
    }
    // Duplicate losers are excluded from everything below, so they satisfy no dependency and
    // trigger no incompatibility.
    val active = loaded.filterKeys { it !in duplicateLosers }

    // Tous les ids présents après résolution, imbriqués compris.
    val present = HashSet<String>(builtins(input.loader, mc))
    for ((f, entries) in active) {
      for (e in entries) {
        present += e.id
        present += e.provides
      }
      // Nested entries count as present, but their own dependencies are never checked.
      for (n in f.meta.nested) {
        present += n.id
        present += n.provides
      }
    }

    // Dépendances manquantes, agrégées par id absent.
    val missing = linkedMapOf<String, Triple<String, MutableList<String>, MutableList<Path>>>()
    for ((f, entries) in active) {
      for (e in entries) {
        for (req in e.depends) {
          // A mod that depends on its own id is never reported.
          if (req.id in present || req.id == e.id) continue
          val entry = missing.getOrPut(req.id) { Triple(req.rangeText, mutableListOf(), mutableListOf()) }
          entry.second += e.displayName
          entry.third.add(f.path)
        }
      }
    }
    for ((id, v) in missing) {
      problems += ModProblem.MissingDependency(
        dependencyId = id,
        range = v.first,
        requiredBy = v.second.distinct(),
        fixes = listOf(ModFix.InstallDependency(id, v.third.distinct()), ModFix.SearchModrinth(id)),
      )
    }

    // Version de Minecraft hors contrat.
    if (mcParsable) for ((f, entries) in active) {
      // Only the first entry with a Minecraft mismatch is reported for each file.
      val bad = entries.firstOrNull { e ->
        e.dependency("minecraft")?.let { VersionPredicates.matches(mc, it.range, it.kind) == false } == true
      }
      if (bad != null) problems += ModProblem.WrongMinecraft(
        mod = bad.displayName,
        fileName = f.fileName,
        range = bad.dependency("minecraft")!!.rangeText,
        fixes = listOf(ModFix.Disable(f.path, bad.displayName)),
      )
    }

    // Incompatibilités déclarées.
    // Chaque breaks est cherché parmi les entrées actives et imbriquées des autres fichiers.
    val owners = buildList {
      for ((f, entries) in active) {
        entries.forEach { add(Triple(f, it, true)) }
        f.meta.nested.forEach { n -> add(Triple(f, n, false)) }
      }
    }
    val seenPairs = HashSet<Set<Path>>()
    for ((f, entries) in active) {
      for (e in entries) {
        for (b in e.breaks) {
          val clash = owners.firstOrNull { (of, oe, _) ->
            of != f &&
              (oe.id == b.id || b.id in oe.provides) &&
              (b.range.isEmpty() ||
                // Sans lecture fiable de la version en face, cohabiter l'emporte :
                // un contrat ne se décrète que sur une version de la mod présente.
                oe.version?.let { VersionPredicates.matches(it, b.range, b.kind) } == true)
          } ?: continue
          // The key is an unordered set of the two paths, so A breaking B and B breaking A produce
          // one problem.
          if (!seenPairs.add(setOf(f.path, clash.first.path))) continue
          problems += ModProblem.Incompatible(
            mod = e.displayName,
            other = active[clash.first]?.firstOrNull()?.displayName ?: clash.second.displayName,
            range = b.rangeText,
            fixes = listOf(
              ModFix.Disable(f.path, e.displayName),
              ModFix.Disable(clash.first.path, active[clash.first]?.firstOrNull()?.displayName ?: clash.second.displayName),
            ),
          )
        }
      }
    }

    // Java : le minimum déclaré par les mods actives, à partir de versionRequires
    // quand le runtime n'est pas géré par l'instance.
    val java = input.java
    // A detected major version takes precedence; versionRequires stands in for it only when the
    // runtime is managed.
    val current = java?.major ?: java?.takeIf { it.managed }?.versionRequires
    if (java == null || current == null) return problems
    val embedded = java.managed
    // A managed runtime starts at 0, so only mods raise the requirement. Otherwise versionRequires
    // is the floor: with versionRequires 17, a mod needing 21 and current 17, the result is
    // JavaTooOld(21). When no mod exceeds the floor, `by` stays null.
    var required = if (embedded) 0 else (java.versionRequires ?: 0)
    var by: String? = null
    for (e in active.values.flatten()) {
      val dep = e.dependency("java") ?: continue
      val min = VersionPredicates.minimumJava(dep.range, dep.kind) ?: continue
      if (min > required) { required = min; by = e.displayName }
    }
    if (required > current) problems += ModProblem.JavaTooOld(
      required = required,
      current = current,
      requiredBy = by,
      fixes = if (input.javaFixAllowed) listOf(ModFix.UseJava(required)) else emptyList(),
    )
    return problems
  }
}
