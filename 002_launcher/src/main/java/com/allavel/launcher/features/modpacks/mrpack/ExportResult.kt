package com.allavel.launcher.features.modpacks.mrpack

import java.nio.file.Path

/**
 * Outcome of one export: the written file, file counts by kind, flagged credentials.
 */
data class ExportResult(
    /** El .mrpack generado. */
    val file: Path,
    /** Ficheros referenciados por URL. */
    val referenced: Int,
    /** Ficheros empaquetados dentro del zip (overrides). */
    val overrides: Int,
    /** Posibles credenciales detectadas; vacío por defecto. */
    val secrets: List<String> = emptyList(),
)
