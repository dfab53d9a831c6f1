package com.allavel.launcher.features.cloud.api

/** Une réponse dans un ticket. */
data class TicketMessage(
    val id: String,
    val fromStaff: Boolean,
    val body: String,
    val createdAt: String?,
)
