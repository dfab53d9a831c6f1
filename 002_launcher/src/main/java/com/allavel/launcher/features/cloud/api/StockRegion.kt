package com.allavel.launcher.features.cloud.api

/** Une région de stock. */
data class StockRegion(
    val code: String,
    val name: String,
    val freeRamGb: Double,     // GB libres
    val slots: Int?,
    val status: String,
)
