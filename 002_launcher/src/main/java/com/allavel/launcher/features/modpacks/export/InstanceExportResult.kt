package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.features.modpacks.enzpack.EnzpackExportResult
import java.nio.file.Path

/** Результат экспорта: итоговый архив + сводка для UI. */
data class InstanceExportResult(
    val file: Path,
    val format: ExportFormat,
    /** Файлов, включённых по ссылке. */
    val referenced: Int,
    /** Файлов, сохранённых в архиве целиком. */
    val stored: Int,
    /** Пути, пропущенные при экспорте (для отчёта в UI). */
    val skipped: List<String> = emptyList(),
    /** Ошибка опроса источников, если была. */
    val lookupError: String? = null,
    /** Результат сборки .enzpack, если он был. */
    val enzpack: EnzpackExportResult? = null,
    /** Секреты, найденные при экспорте (для отчёта в UI). */
    val secrets: List<String> = emptyList(),
)
