package com.allavel.launcher.features.cloud.api

/** 429. */
class CloudRateLimitedException(message: String, val retryAfterMs: Long?) :
    CloudApiException(429, "E_429", message)
