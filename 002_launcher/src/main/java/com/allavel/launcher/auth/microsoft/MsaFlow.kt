package com.allavel.launcher.auth.microsoft

import kotlinx.serialization.Serializable

/**
 * Which Microsoft sign-in flow an account came in through.
 */
@Serializable
enum class MsaFlow {
    /**
     * Constants are serialized by name, so renaming one stops previously saved values from
     * decoding.
     */
    SISU,

    LIVE_DEVICE_CODE,

    AZURE_DEVICE_CODE,
}
