/*
 * Holds an operation's outcome; absent keys decode as failed with no error.
 */
package com.allavel.launcher.features.hosting.share

import kotlinx.serialization.Serializable

@Serializable
internal data class ServiceResult(val ok: Boolean = false, val error: String? = null)
