package com.allavel.launcher.features.cloud.api

/**
 * Aperçu de l'application d'un code promo à un montant avant achat.
 */
data class DiscountPreview(
    val ok: Boolean,
    val discountCents: Long,
    val netCents: Long,
    val message: String?,
)
