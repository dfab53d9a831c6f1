package com.allavel.launcher.features.hosting.cloud

import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.features.hosting.local.LocalServerStrings
import com.allavel.launcher.i18n.Language

import java.nio.file.Path

/** Ouvre le sélecteur de fichier pour l'icône. */
suspend fun iconFilePicker(lang: Language): Path? = FilePickers.openFile(
    LocalServerStrings.iconTitle.resolve(lang), setOf("png", "jpg", "jpeg"),
)
