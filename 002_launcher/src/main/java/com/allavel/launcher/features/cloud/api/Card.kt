/*
 * Plain data holder for a card, whose expiry month and year may be null.
 */
package com.allavel.launcher.features.cloud.api

data class Card(
    val id: String,
    val brand: String,
    val last4: String,
    val expMonth: Int?,
    val expYear: Int?,
    val isDefault: Boolean,
)
