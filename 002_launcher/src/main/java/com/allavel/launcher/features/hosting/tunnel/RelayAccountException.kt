package com.allavel.launcher.features.hosting.tunnel

import com.allavel.launcher.features.hosting.share.ShareStrings
import com.allavel.launcher.i18n.UiText
import java.io.IOException

/**
 * A relay call failed with an error the relay itself reported.
 *
 * [kind] classifies the relay error, [code] is the symbolic relay error
 * code, [detail] the message the relay sent, and [status] the HTTP status.
 * [uiText] turns the kind and the detail into the message the panel shows.
 */
class RelayAccountException(
    val kind: Kind,
    val status: Int,
    val code: String,
    val detail: String,
    cause: Throwable? = null,
) : IOException("Corvel Relay: $detail ($code, HTTP $status)", cause) {

    /**
     * Every kind needs a branch in uiText below: that when has no else, so a kind added without a
     * branch does not compile.
     */
    enum class Kind { SIGN_IN_AGAIN, SUSPENDED, NAME_TAKEN, RATE_LIMITED, UNREACHABLE, UPGRADE_REQUIRED, ANON_LIMIT, ANON_DISABLED, DEVICE_BANNED, UNKNOWN_DEVICE, CLOCK, PLAN_LIMIT, PLAN_REQUIRED, TARGET_NOT_ALLOWED, REJECTED }

    /** The message the panel shows for this failure. */
    val uiText: UiText
        get() = when (kind) {
            Kind.SIGN_IN_AGAIN -> UiText.of(RelayStrings.signInAgain)
            Kind.SUSPENDED -> UiText.of(RelayStrings.suspended)
            Kind.NAME_TAKEN -> UiText.of(RelayStrings.nameTaken)
            Kind.RATE_LIMITED -> UiText.of(RelayStrings.rateLimited)
            Kind.UNREACHABLE -> UiText.of(RelayStrings.unreachable)
            Kind.UPGRADE_REQUIRED -> UiText.of(RelayStrings.upgradeRequired)
            Kind.ANON_LIMIT -> UiText.of(RelayStrings.anonLimit)
            Kind.ANON_DISABLED -> UiText.of(RelayStrings.anonDisabled)
            Kind.DEVICE_BANNED -> UiText.of(RelayStrings.deviceBanned)
            // This kind reuses the generic refusal text. Like the plan kinds and REJECTED, it
            // passes the relay's detail, cut to its first 200 characters.
            Kind.UNKNOWN_DEVICE -> UiText.of(RelayStrings.rejected, detail.take(200))
            Kind.CLOCK -> UiText.of(RelayStrings.clock)
            // Plan messages come from ShareStrings, not RelayStrings.
            Kind.PLAN_LIMIT -> UiText.of(ShareStrings.planLimit, detail.take(200))
            Kind.PLAN_REQUIRED -> UiText.of(ShareStrings.planRequired, detail.take(200))
            Kind.TARGET_NOT_ALLOWED -> UiText.of(ShareStrings.targetRefused)
            Kind.REJECTED -> UiText.of(RelayStrings.rejected, detail.take(200))
        }
}
