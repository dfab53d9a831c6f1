/*
 * Account snapshot with balances in cents; plan, auto-top-up and the AI switch may be null.
 */
package com.allavel.launcher.features.cloud.api

data class Account(
    val email: String,
    val balanceCents: Long,
    val flexCreditCents: Long,
    val plan: String?,
    val autoTopup: AutoTopup?,
    /** Global AI kill switch. */
    val aiEnabled: Boolean?,
)
