package com.allavel.launcher.features.modules.ai

/**
 * Entradas de la conversacion en pantalla: mensajes de la persona y del
 * asistente, tarjetas de herramienta y avisos.
 */
sealed interface ChatEntry {
    /**
     * Every entry type must supply this, as AssistantChatEntry does through override.
     */
    val id: Long
}
