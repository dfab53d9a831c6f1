package com.allavel.launcher.features.cloud.api

/** The reply text, plus whether the limit was reached or the feature is disabled. */
data class EnzicaReply(val text: String, val limitReached: Boolean, val disabled: Boolean)
