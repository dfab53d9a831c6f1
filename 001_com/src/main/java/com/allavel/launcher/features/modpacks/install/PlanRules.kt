package com.allavel.launcher.features.modpacks.install

import com.allavel.launcher.i18n.Tr
import com.allavel.launcher.i18n.UiText

/**
 * Plan-building policy: which remote hosts are allowed to serve downloads,
 * and the localized reasons used when a plan is rejected.
 */
internal data class PlanRules(
    /** True when `host` is allowed to serve this pack's download URLs. */
    val hostAllowed: (host: String) -> Boolean,
    /** Reason text for an unsafe file path. */
    val unsafePath: Tr,
    /** Reason text for a download URL whose host is not allowed. */
    val disallowedHost: Tr,
    /** Reason text for a downloaded file whose hash does not match. */
    val hashMismatch: Tr,
) {
    // Fails with the given localized reason.
    fun fail(text: Tr, vararg args: Any): Nothing =
        throw ModpackException(UiText.of(text, *args))
}
