/*
 * Implements MembersBackend over one server's "members" path. list parses the members and the
 * caller's can_manage flag. invite validates the address and posts the new member with its role
 * and permissions. remove deletes a member by uuid, sent as a query parameter.
 */
package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The member endpoints. Invite addresses are checked locally before they
 * are sent.
 */
class MembersApi(private val client: CloudClient) : MembersBackend {

    override suspend fun list(id: String): Members {
        val o = client.get(ServersApi.path(id, "members"))
        return Members(
            members = o.array("members").objects().map {
                // A missing role reads as "operator". A member counts as accepted whenever
                // accepted_at is present, whatever its value.
                Member(
                    uuid = it.string("uuid").orEmpty(),
                    email = it.string("email").orEmpty(),
                    role = it.string("role") ?: "operator",
                    accepted = it.string("accepted_at") != null,
                )
            },
            canManage = o.bool("can_manage") == true,
        )
    }

    override suspend fun invite(id: String, email: String, role: MemberRole): String? {
        // The trimmed address must match EMAIL, or require throws IllegalArgumentException before
        // any request is sent.
        require(EMAIL.matches(email.trim())) { "Bad email" }
        return client.postMessage(
            ServersApi.path(id, "members"),
            buildJsonObject {
                put("email", email.trim().lowercase())
                put("role", role.role)
                // Permissions come from the MemberRole and are sent as a JSON array of its
                // entries.
                putJsonArray("permissions") { role.permissions.forEach { add(it) } }
            }
        )
    }

    override suspend fun remove(id: String, memberUuid: String) {
        client.send(HttpMethod.Delete, ServersApi.path(id, "members"),
            query = listOf("member_uuid" to memberUuid))
    }

    companion object {
        // Loose shape check: local part, "@", domain with a dot-separated suffix.
        val EMAIL = Regex("^[^@\\s]{1,64}@[^@\\s]{1,190}\\.[^@\\s]{2,63}$")
    }
}
