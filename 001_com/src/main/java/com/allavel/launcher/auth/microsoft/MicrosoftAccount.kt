package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, so records lacking flow or verifiedAt still
 * load.
 */
@Serializable
data class MicrosoftAccount(
    val id: String,
    val name: String,
    val skinUrl: String? = null,
    val skinVariant: String? = null,
    val addedAt: Long,
    val lastValidatedAt: Long? = null,
    /**
     * Which MSA flow this account was added through; null when unknown.
     */
    val flow: MsaFlow? = null,
    /**
     * Epoch-millis of the most recent successful verification of this
     * account; null when it has never been verified.
     */
    val verifiedAt: Long? = null,
)
