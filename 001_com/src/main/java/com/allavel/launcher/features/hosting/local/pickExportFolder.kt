package com.allavel.launcher.features.hosting.local

import com.allavel.launcher.core.platform.FilePickers
import com.allavel.launcher.i18n.Language
import java.nio.file.Path

/**
 * Diálogo NATIVO para elegir DÓNDE guardar el export. `null` si se cancela.
 */
internal fun pickExportFolder(lang: Language): Path? = FilePickers.openFolder(
    LocalServerStrings.exportTo.resolve(lang),
)
