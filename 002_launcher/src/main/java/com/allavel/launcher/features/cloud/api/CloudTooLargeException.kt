package com.allavel.launcher.features.cloud.api

/**
 * 413. A blank [message] falls back to "Too large".
 */
class CloudTooLargeException(val limit: Long?, message: String = "") :
    CloudApiException(413, "E_413", message.ifBlank { "Too large" })
