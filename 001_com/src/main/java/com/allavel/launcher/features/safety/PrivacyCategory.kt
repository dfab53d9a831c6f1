package com.allavel.launcher.features.safety

/** A group of account data the privacy dashboard can erase; [wire] is its name in `/v1/privacy/erase`. */
enum class PrivacyCategory(val wire: String) {
    FRIENDS("friends"),
    MESSAGES("messages"),
    SYNC("sync"),
    AI("ai"),
    PRESENCE("presence"),
    RATINGS("ratings"),
}
