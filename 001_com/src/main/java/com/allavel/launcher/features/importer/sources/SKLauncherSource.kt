package com.allavel.launcher.features.importer.sources

import com.allavel.launcher.features.importer.ExternalLauncher
import com.allavel.launcher.features.importer.ExternalSource
import com.allavel.launcher.features.importer.FoundInstance
import com.allavel.launcher.features.importer.ImporterStrings
import com.allavel.launcher.features.importer.SourceExtras
import com.allavel.launcher.game.official.DetectionEnvironment
import com.allavel.launcher.i18n.UiText
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * SKLauncher — `<minecraft>/sklauncher/` con file JSON degli account.
 * Non elenca istanze: importa solo gli account e aggiunge una nota
 * sulla cartella condivisa.
 */
class SKLauncherSource : ExternalSource {
    override val launcher: ExternalLauncher = ExternalLauncher.SKLAUNCHER

    override fun defaultRoots(e: DetectionEnvironment): List<Path> = minecraftDirs(e)

    override fun recognizes(root: Path): Boolean =
        root.resolve(DIR).isDir()

    /**
     * Contributes no instances, only accounts and a note.
     */
    override fun scan(root: Path): List<FoundInstance> = emptyList()

    override fun extras(root: Path): SourceExtras {
        // Files.list would throw on a missing sklauncher folder, so return empty extras first.
        if (!recognizes(root)) return SourceExtras()
        // Files.list holds a directory handle, so use closes it; only direct entries are listed.
        // The match is case-insensitive, so "Accounts.JSON" qualifies.
        val files = Files.list(root.resolve(DIR)).use { stream ->
            stream.filter {
                it.name.endsWith(".json", ignoreCase = true) && it.name.contains("account", ignoreCase = true)
            }.toList()
        }
        val accounts = files
            .flatMap { AccountFiles.generic(it) }
            .distinct()
        return SourceExtras(
            accounts = accounts,
            notes = listOf(UiText.of(ImporterStrings.noteSharedFolder, launcher.displayName)),
        )
    }

    private companion object {
        const val DIR = "sklauncher"
    }
}
