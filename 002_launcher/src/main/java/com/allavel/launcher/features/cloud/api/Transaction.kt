package com.allavel.launcher.features.cloud.api

/** Une transaction du porte-monnaie. */
data class Transaction(
    val id: String,
    val amountCents: Long,
    val kind: String,
    val note: String?,
    val createdAt: String?,
)
