package com.allavel.launcher.features.testlab

import com.allavel.launcher.core.storage.FileTrees
import com.allavel.launcher.features.modpacks.update.ModpackUpdater
import com.allavel.launcher.features.modpacks.update.ModpackUpdates
import com.allavel.launcher.features.modpacks.update.PackVersion
import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.instances.ModpackOrigin
import java.nio.file.Path

/**
 * Mise à jour sûre d'une instance de modpack : le clone reçoit la mise à jour via [cloneUpdater],
 * l'instance elle-même via le chemin habituel, et le dossier de travail [scratch] est toujours
 * supprimé à la fin, que la mise à jour réussisse ou non.
 */
class SafeModpackUpdateRun internal constructor(
  private val lab: TestLab,
  private val instance: Instance,
  private val packs: ModpackUpdates,
  private val origin: ModpackOrigin,
  private val target: PackVersion,
  private val cloneUpdater: ModpackUpdater,
  private val scratch: Path,
) {
  /** Lance la mise à jour sûre et son test, en signalant chaque phase à [onPhase]. */
  suspend operator fun invoke(onPhase: (SafeUpdatePhase, TestLaunchStatus) -> Unit): SafeUpdateResult =
    try {
      // prepare applies the target version to the clone through cloneUpdater and discards the
      // result. updatePack updates the instance itself with the default updater and returns
      // written plus removed entries, so 12 written and 3 removed gives 15. Both use the same
      // origin and target, so the clone tests exactly what the instance will receive.
      SafeModpackUpdate(
        clones = lab.clones,
        step = lab.step,
        verify = TestLabUpdateHook(lab),
        prepare = { cloneId ->
          packs.updateInPlace(cloneId, origin, target, onStage = {}, updater = cloneUpdater)
          Unit
        },
        updatePack = { id ->
          packs.updateInPlace(id, origin, target, onStage = {}).let { it.written + it.removed }
        },
      ).run(instance, onPhase)
    } finally {
      // Le nettoyage ne doit jamais masquer le résultat ni l'erreur de la mise à jour.
      runCatching { FileTrees.deleteRecursively(scratch, tolerant = true) }
    }
}
