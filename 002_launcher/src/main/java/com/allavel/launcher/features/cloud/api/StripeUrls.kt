package com.allavel.launcher.features.cloud.api

import java.net.URI

/**
 * Strict Stripe URL validation for URLs that are opened in a browser.
 *
 * Only HTTPS URLs on a known Stripe host, without user info and on the default port, pass.
 * Receipt URLs are checked the same way against a wider set of Stripe hosts.
 */
object StripeUrls {

    private val HOSTS = setOf("checkout.stripe.com", "billing.stripe.com")

    private val RECEIPT_HOSTS = HOSTS + setOf(
        "invoice.stripe.com",
        "pay.stripe.com",
        "dashboard.stripe.com",
    )

    fun isStripe(url: String?, hosts: Set<String> = HOSTS): Boolean {
        if (url == null) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        if (uri.scheme != "https" || uri.host == null) return false
        // Exact match only, so subdomains of a listed host are rejected.
        if (uri.host.lowercase() !in hosts) return false
        if (uri.userInfo != null) return false
        // URI reports -1 when no port is written; an explicit 443 is the same default port for
        // HTTPS.
        if (uri.port != -1 && uri.port != 443) return false
        return true
    }

    fun requireStripe(url: String?): String {
        if (!isStripe(url)) {
            throw CloudApiException(200, "E_NOT_STRIPE", "The payment page is not a Stripe page, so it was not opened.")
        }
        // Cannot be null here, since isStripe returns false for null.
        return url!!
    }

    fun safeReceipt(url: String): String? = if (isStripe(url, RECEIPT_HOSTS)) url else null
}
