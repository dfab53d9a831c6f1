package com.allavel.launcher.content

import com.allavel.launcher.core.net.DownloadRequest
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.name

/**
 * Finalise un apply déjà vérifié : déplace les fichiers staged vers leur destination
 * (suffixe `.disabled` si [PlanItem.keepDisabled]), traite les fichiers remplacés,
 * mémorise les sha1 connus puis republie l'instance. Retourne les Paths écrits, 1↔1 avec [staged].
 */
internal fun InstanceContent.applyVerifiedWritten(
    staged: List<Pair<PlanItem, DownloadRequest>>,
    plan: InstallPlan,
): List<Path> {
    val written = staged.map { (item, request) ->
        val dest = item.dir.resolve(request.target.name + if (item.keepDisabled) ".disabled" else "")
        // Files.move fails when the parent directory does not exist.
        Files.createDirectories(item.dir)
        if (plan.trashReplaced) {
            // Replaced files go to the trash before the move, so one at the destination path is
            // kept rather than overwritten.
            item.replaces.filter(Files::exists).forEach { trash.move(it, "content", plan.instanceId) }
        }
        Files.move(request.target, dest, StandardCopyOption.REPLACE_EXISTING)
        // On ne supprime jamais un chemin égal à la destination qu'on vient d'écrire.
        item.replaces.filter { it != dest }.forEach(Files::deleteIfExists)
        dest
    }
    // sha1 déclaré par le candidat, sinon celui du fichier écrit tel que vu par un nouveau scan.
    val scanned = scan(plan.instanceId).files.associateBy { it.path }
    // Pairs by position, assuming plan.items follows the order of staged; zip stops at the shorter
    // list.
    val known = plan.items.zip(written).mapNotNull { (item, dest) ->
        val c = item.candidate
        val sha1 = c.file.sha1 ?: scanned[dest]?.sha1
        sha1?.let { KnownFile(it, c.provider, c.ref, c.file.sha512) }
    }
    rememberAll(known)
    republish(plan.instanceId)
    return written
}
