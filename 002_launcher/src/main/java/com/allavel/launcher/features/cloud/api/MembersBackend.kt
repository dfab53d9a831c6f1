package com.allavel.launcher.features.cloud.api

/** The verbs the members module uses; [MembersApi] implements them. */
interface MembersBackend {
    suspend fun list(id: String): Members
    /**
     * In MembersApi, an invalid email throws IllegalArgumentException before any request.
     */
    suspend fun invite(id: String, email: String, role: MemberRole): String?
    suspend fun remove(id: String, memberUuid: String)
}
