package com.allavel.launcher.features.modules.host

import java.nio.file.Files
import java.nio.file.Path

/**
 * Ordena los reportes de crash por fecha de última modificación,
 * del más antiguo al más reciente.
 */
internal val crashReportOrder: Comparator<Path> = compareBy { p ->
    Files.getLastModifiedTime(p).toMillis()
}
