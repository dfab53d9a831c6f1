package com.allavel.launcher.features.cloud.api

/** Fila normalizada de un ticket de `/api/tickets`. */
data class Ticket(
    val id: String,
    val subject: String,
    /** Categoría cruda (`server`/`billing`/`suggestion`/`other`). */
    val category: String,
    val status: String,
    val priority: String,
    val createdAt: String?,
    val updatedAt: String?,
    /** Si el último mensaje es del staff (rol admin/system), para marcar "hay respuesta nueva". */
    val lastFromStaff: Boolean,
)
