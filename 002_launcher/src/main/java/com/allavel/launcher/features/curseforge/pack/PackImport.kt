/*
 * Filters local files by name and sends pack files to the matching import flow: modpack and
 * enzpack archives go to the modpacks pending import, and CurseForge packs go to the CurseForge
 * pending path.
 */
package com.allavel.launcher.features.curseforge.pack

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.curseforge.CurseForgeStrings
import com.allavel.launcher.features.curseforge.curseforge
import com.allavel.launcher.features.modpacks.PendingImport
import com.allavel.launcher.features.modpacks.enzpack.Enzpack
import com.allavel.launcher.features.modpacks.modpacks
import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

object PackImport {
    /**
     * The check uses only the lowercased file name, so any .zip passes; route still checks what
     * the file actually is.
     */
    fun isCandidate(path: Path): Boolean {
        val name = path.fileName.toString().lowercase()

        return name.endsWith(".mrpack") || name.endsWith(".zip") || Enzpack.isEnzpackName(name)
    }

    fun route(services: AppServices, path: Path) {
        when (CfPackFormat.detect(path)) {
            // Un .mrpack ou .enzpack (même chemin d'import) passe par l'import
            // des modpacks.
            PackFormat.MRPACK, PackFormat.ENZPACK ->
                services.modpacks.pending.value = PendingImport.LocalFile(path)

            // Un pack CurseForge reste chez lui.
            PackFormat.CURSEFORGE -> services.curseforge.pendingLocal.value = path

            // Unrecognised file: nothing is queued and only an error is shown.
            null -> services.notifier.error(UiText.of(CurseForgeStrings.notAPack))
        }
    }
}
