package com.allavel.launcher.features.modules.ai

import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

/**
 * Contexto de tool: `approve` pide aprobación al usuario con un título y detalles, y
 * `onTrashed` avisa de un elemento enviado a la papelera (por defecto no hace nada).
 */
class ToolContext(
    val approve: suspend (title: UiText, details: List<UiText>) -> Unit,
    val onTrashed: (id: String, trashDir: Path) -> Unit = { _, _ -> },
)
