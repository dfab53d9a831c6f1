package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

/**
 * File-private, so only code in this file can create or decode cached verdicts.
 */
@Serializable
private data class CachedVerdict(val findings: List<MalwareFinding>, val seen: Long)
