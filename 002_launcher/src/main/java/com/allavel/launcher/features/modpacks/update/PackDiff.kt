package com.allavel.launcher.features.modpacks.update

import com.allavel.launcher.features.modpacks.install.PackFile
import com.allavel.launcher.features.modpacks.install.PackManifest
import com.allavel.launcher.features.modpacks.install.PackPaths

/**
 * Le diff de mise à jour modpack, en pur Kotlin.
 *
 * À partir du manifeste précédent, des fichiers de la prochaine version et de
 * l'état actuel des fichiers, [compute] sort un [PackUpdatePlan] : ce qu'il faut
 * écrire, ce qu'il faut supprimer, ce que l'on garde tel quel (avec un motif) et
 * le nouveau manifeste d'install.
 *
 * Une décision par fichier du prochain :
 * - chemin protégé → jamais touché ;
 * - présent dans le précédent (appariement par clé, repli sur le projet) :
 *   gardé s'il a été supprimé, verrouillé ou modifié par l'utilisateur, ou si
 *   le slot cible appartient à l'utilisateur ; sinon écrit ;
 * - sinon, écrit au chemin attendu s'il est libre, repris s'il est identique,
 *   gardé s'il appartient à l'utilisateur.
 *
 * Les anciens fichiers que le prochain ne reprend plus : supprimés s'ils sont
 * inchangés, gardés s'ils sont verrouillés ou modifiés, ignorés s'ils sont
 * introuvables.
 *
 * Identité d'un fichier : sa clé normalisée (`mods/foo.jar` et
 * `mods/foo.jar.disabled` sont le même slot), jamais sa SHA1.
 */
object PackDiff {

    /** Chemin sacré — jamais supprimé, jamais écrasé. */
    fun isProtected(path: String): Boolean = PackPaths.isProtected(path)

    /** Identifiant de verrou : clé normalisée (`mods/foo.jar.disabled` → `mods/foo.jar`). */
    fun lockKey(path: String): String = path.removeSuffix(".disabled")

    /** Clé d'identité d'un item : chemin normalisé (enabled/disabled confondus), null si invalide. */
    fun itemKey(path: String): String? = PackPaths.key(path)?.removeSuffix(".disabled")

    /**
     * @param old le manifeste précédent.
     * @param next les fichiers de la prochaine version.
     * @param current l'état actuel d'un fichier par son chemin, null s'il est absent.
     * @param userProjects projets que l'utilisateur possède déjà, avec leur chemin.
     * @param locked chemins verrouillés (avec leur suffixe `.disabled` éventuel).
     */
    fun compute(
        old: List<PackFile>,
        next: List<NextFile>,
        current: (String) -> CurrentFile?,
        userProjects: Map<String, String>,
        locked: Set<String>,
    ): PackUpdatePlan {
        val actions = mutableListOf<PackAction>()
        val kept = mutableListOf<KeptFile>()
        val manifest = mutableMapOf<String, PackFile>()

        // Index des anciens par clé, et orphelins par projet pour
        // l'appariement sur le projet quand la version change le nom.
        // Un chemin invalide ou en double dans le prochain fait échouer le
        // calcul ; dans le précédent, il est simplement ignoré.
        val nextKeyed = next.map { (itemKey(it.path) ?: throw UnsafePackPathException(it.path)) to it }
        val nextKeys = HashSet<String>()
        // Keys fold the `.disabled` suffix, so `mods/a.jar` and `mods/a.jar.disabled` in the next
        // version collide and fail the computation.
        nextKeyed.forEach { (key, file) -> if (!nextKeys.add(key)) throw UnsafePackPathException(file.path) }
        // For duplicate keys in the previous manifest, only the first entry is kept.
        val oldKeyed = old.mapNotNull { f -> itemKey(f.path)?.let { it to f } }.distinctBy { it.first }
        val oldByKey = oldKeyed.toMap()
        val keyOf = oldKeyed.associate { (key, file) -> file to key }
        // Only old files whose key the next version no longer uses may be paired by project, so a
        // rename never takes a slot that is matched by key.
        val oldOrphans = oldKeyed.filter { (key, old) -> old.project != null && key !in nextKeys }
        val oldByProject = oldOrphans.groupBy({ it.second.project!! }, { it.second })
        val consumed = HashSet<String>()

        // Locks are normalized like keys: locking `mods/foo.jar.disabled` also covers
        // `mods/foo.jar`.
        val lockedKeys = locked.mapNotNullTo(HashSet()) { itemKey(it) }

        // --- Le prochain modpack : un fichier à la fois. ---
        for ((key, next) in nextKeyed) {
            when {
                // Sacré : jamais touché, et il n'entre pas non plus dans le manifeste.
                PackPaths.isProtectedKey(key) -> kept += KeptFile(next.path, KeepReason.PROTECTED)

                // Déjà présent dans la version précédente : mise à jour de ce slot.
                else -> {
                    // The project fallback takes the first orphan not yet consumed, so one old
                    // file pairs with at most one next file.
                    val old = oldByKey[key]
                        ?: next.project?.let { oldByProject[it]?.firstOrNull { f -> keyOf.getValue(f) !in consumed } }
                    if (old != null) {
                        val oldKey = keyOf.getValue(old)
                        // Consumed keys are skipped by the removal pass below.
                        consumed += oldKey
                        val cur = current(old.path)
                        val owned = next.project?.let { userProjects[it] }
                        when {
                            // Checked in this order: missing before locked before modified. The
                            // old entry stays in the manifest so the removal is seen again on the
                            // next update.
                            cur == null -> {
                                kept += KeptFile(next.path, if (owned != null) KeepReason.USER_COPY else KeepReason.REMOVED_BY_USER)
                                manifest[oldKey] = old
                            }
                            isLocked(lockedKeys, oldKey) -> {
                                kept += KeptFile(cur.actualPath, KeepReason.LOCKED)
                                manifest[oldKey] = old
                            }
                            // SHA1 is compared case-insensitively; an edited file is never
                            // overwritten.
                            !cur.sha1.equals(old.sha1, ignoreCase = true) -> {
                                kept += KeptFile(cur.actualPath, KeepReason.MODIFIED)
                                manifest[oldKey] = old
                            }
                            // Same slot and same content: the manifest is refreshed without any
                            // disk write.
                            oldKey == key && cur.sha1.equals(next.sha1, ignoreCase = true) -> manifest[key] = next.toPackFile() // déjà à jour, rien à faire
                            // On a rename, the new path must be free; otherwise the user's file
                            // there is kept.
                            oldKey != key && current(next.path) != null -> {
                                // Le slot cible est déjà occupé par un fichier de
                                // l'utilisateur : on le garde et l'ancien reste
                                // dans le manifeste.
                                kept += KeptFile(next.path, KeepReason.USER_FILE)
                                manifest[oldKey] = old
                            }
                            else -> {
                                // Keeps the user's enabled/disabled state: old
                                // `mods/a.jar.disabled` renamed to `mods/b.jar` is written as
                                // `mods/b.jar.disabled`.
                                val target = if (cur.enabled) next.path else "${next.path}.disabled"
                                actions += PackAction.Write(next, target, replaces = cur.actualPath)
                                manifest[key] = next.toPackFile()
                            }
                        }
                    } else {
                        val cur = current(next.path)
                        val owned = next.project?.let { userProjects[it] }
                        when {
                            // Un projet que l'utilisateur possède déjà : on garde sa copie.
                            owned != null -> kept += KeptFile(owned, KeepReason.USER_COPY)
                            // Doublon parfait déjà présent : repris tel quel.
                            cur != null && cur.sha1.equals(next.sha1, ignoreCase = true) -> manifest[key] = next.toPackFile()
                            // Un autre fichier occupe déjà ce chemin.
                            cur != null -> kept += KeptFile(cur.actualPath, KeepReason.USER_FILE)
                            // Nouveau : écrit à l'état attendu (désactivé si demandé).
                            else -> {
                                val path = if (next.disabledWhenNew) "${next.path}.disabled" else next.path
                                actions += PackAction.Write(next, path, replaces = null)
                                manifest[key] = next.toPackFile()
                            }
                        }
                    }
                }
            }
        }

        // --- Les anciens non repris : le prochain ne les veut plus. ---
        for ((key, old) in oldKeyed) {
            // Only old files that are unpaired, not reused by key and not protected can be
            // removed.
            if (key in consumed || key in nextKeys || PackPaths.isProtectedKey(key)) continue
            val cur = current(old.path) ?: continue // déjà supprimé : rien à faire
            when {
                isLocked(lockedKeys, key) -> {
                    kept += KeptFile(cur.actualPath, KeepReason.LOCKED)
                    manifest[key] = old
                }
                // A modified orphan stays on disk but leaves the manifest, so it is no longer
                // tracked. A locked one stays tracked.
                !cur.sha1.equals(old.sha1, ignoreCase = true) ->
                    kept += KeptFile(cur.actualPath, KeepReason.MODIFIED)
                else -> actions += PackAction.Remove(cur.actualPath)
            }
        }

        // Manifest order follows insertion, since `mutableMapOf` keeps it.
        return PackUpdatePlan(
            actions = actions,
            kept = kept,
            manifest = PackManifest(files = manifest.values.toList()),
        )
    }

    /**
     * Expects a key already normalized by [itemKey].
     */
    private fun isLocked(locked: Set<String>, key: String): Boolean = key in locked
}
