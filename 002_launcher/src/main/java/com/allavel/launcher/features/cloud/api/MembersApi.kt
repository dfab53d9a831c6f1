package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Members of a server: list, invite and remove collaborators.
 */
class MembersApi(private val client: CloudClient) : MembersBackend {

    override suspend fun list(id: String): Members {
        // Absent uuid or email become empty strings, an absent role becomes "operator", and a
        // member counts as accepted only when accepted_at is present.
        val body = client.get(ServersApi.path(id, "members")) as JsonObject
        return Members(
            members = body.array("members").objects().map { m ->
                Member(
                    uuid = m.string("uuid").orEmpty(),
                    email = m.string("email").orEmpty(),
                    role = m.string("role") ?: "operator",
                    m.string("accepted_at") != null,
                )
            },
            canManage = body.bool("can_manage") == true,
        )
    }

    override suspend fun invite(id: String, email: String, role: MemberRole): String {
        // Trimmed first because the pattern rejects all whitespace; a mismatch throws before any
        // request is sent.
        val address = email.trim()
        require(EMAIL.matches(address)) { "Bad email" }
        val body = buildJsonObject {
            put("email", address.lowercase())
            put("role", role.role)
            putJsonArray("permissions") { role.permissions.forEach { add(it) } }
        }
        return client.postMessage(ServersApi.path(id, "members"), body)
    }

    override suspend fun remove(id: String, memberUuid: String) {
        client.send(HttpMethod.Delete, ServersApi.path(id, "members"), query = listOf("member_uuid" to memberUuid))
    }

    companion object {
        val EMAIL = Regex("^[^@\\s]{1,64}@[^@\\s]{1,190}\\.[^@\\s]{2,63}$")
    }
}
