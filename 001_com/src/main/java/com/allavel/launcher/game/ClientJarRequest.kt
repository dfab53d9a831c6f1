package com.allavel.launcher.game

import com.allavel.launcher.core.storage.FileLinks
import java.nio.file.Path

private class ClientJarRequest(
    private val vanillaJar: Path,
    private val target: Path,
    private val installer: GameInstaller,
) {
    /**
     * The link-or-copy mode is read from the installer on each call, not fixed at construction.
     */
    suspend operator fun invoke(): Boolean =
        FileLinks.linkOrCopy(vanillaJar, target, installer.linkCopies())
}
