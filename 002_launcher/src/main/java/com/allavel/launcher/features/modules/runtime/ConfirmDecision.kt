package com.allavel.launcher.features.modules.runtime

/** Outcome of the permission confirmation. */
enum class ConfirmDecision { ALLOW, ALLOW_ALWAYS, DENY }
