/*
 * Immutable invoice record with a whole-number amount, currency, status and optional number,
 * creation value, description and URLs.
 */
package com.allavel.launcher.features.cloud.api

/**
 * Generated equals, hashCode and copy use all nine properties, including the nullable ones.
 */
data class Invoice(
    val id: String,
    val number: String?,
    val amountCents: Long,
    val currency: String,
    val status: String,
    val createdEpoch: Long?,
    val description: String?,
    val pdfUrl: String?,
    val hostedUrl: String?,
)
