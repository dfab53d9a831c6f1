/*
 * Stores a list of malware findings and a seen value, serializable with kotlinx.serialization.
 */
package com.allavel.launcher.features.safety

import kotlinx.serialization.Serializable

@Serializable
internal data class CachedVerdict(val findings: List<MalwareFinding>, val seen: Long)
