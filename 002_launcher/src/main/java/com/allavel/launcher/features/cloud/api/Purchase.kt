package com.allavel.launcher.features.cloud.api

/** Outcome of a purchase attempt. */
sealed interface Purchase {
    /** Completed; carries an optional message to show. */
    data class Done(val message: String?) : Purchase

    /** Carries a Stripe checkout URL to open. */
    data class Stripe(val url: String) : Purchase

    /** More balance is needed. */
    data object NeedsBalance : Purchase
}
