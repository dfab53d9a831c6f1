/*
 * Abstracts where a bearer token comes from, and adapts an AllavelAccount by delegating each
 * request to its accessToken.
 */
package com.allavel.launcher.features.cloud.api

import com.allavel.launcher.auth.allavel.AllavelAccount

/** Bearer source (app's [AllavelAccount]). */
interface CloudTokens {
    suspend fun token(forceRefresh: Boolean): String?

    companion object {
        fun of(account: AllavelAccount): CloudTokens = object : CloudTokens {
            // The forceRefresh flag passes straight through, and this adapter keeps no cache of
            // its own.
            override suspend fun token(forceRefresh: Boolean) = account.accessToken(forceRefresh)
        }
    }
}
