package com.allavel.launcher.features.servers.api

import com.allavel.launcher.features.servers.ServersStrings
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Rate-limit failure. Carries the optional `Retry-After` hint so the UI can tell the user
 * when to retry.
 */
class RateLimitedException(val retryAfterSeconds: Long?) : UserFacingException(
    if (retryAfterSeconds != null) {
        /**
         * With a Retry-After hint the message states the wait in seconds; otherwise a generic
         * rate-limit message.
         */
        UiText.of(ServersStrings.rateLimitedFor, retryAfterSeconds)
    } else {
        UiText.of(ServersStrings.rateLimited)
    },
)
