package com.allavel.launcher.core

import com.allavel.launcher.auth.microsoft.MsaClientId

/**
 * Resolves the Microsoft client id on each call (see [MsaClientId]). Holds no reference
 * to the live AppServices graph.
 */
@Suppress("FunctionName")
internal fun MicrosoftClientIdLookup(receiver: MsaClientId): () -> String? = receiver::resolve
