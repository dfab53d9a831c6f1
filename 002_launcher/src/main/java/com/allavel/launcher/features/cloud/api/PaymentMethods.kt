/*
 * Combines the saved cards with an optional balance stored in cents.
 */
package com.allavel.launcher.features.cloud.api

data class PaymentMethods(
    val cards: List<com.allavel.launcher.features.cloud.api.Card>,
    val balanceCents: Long?,
)
