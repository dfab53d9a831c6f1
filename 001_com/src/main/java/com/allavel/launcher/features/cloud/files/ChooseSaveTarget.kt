package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.cloud.CloudFilesStrings
import com.allavel.launcher.i18n.Language

import java.nio.file.Path

/**
 * Asks for the save destination through the save dialog, titled for
 * [name] and seeded with the suggested local file name, and returns
 * the chosen [Path].
 */
suspend fun chooseSaveTarget(
    language: Language,
    name: String,
): Path? = FilePickers.saveFile(
    CloudFilesStrings.saveTitle.resolve(language, name),
    FilesViewModel.suggestedLocalName(name),
)
