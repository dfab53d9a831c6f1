package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Support API — client for the tickets endpoints.
 *
 * Parsing reads fields by name with safe defaults rather than throwing if a
 * value is missing.
 */
class SupportApi(private val client: CloudClient) {

    /** Your tickets, newest activity first. */
    suspend fun tickets(): List<Ticket> {
        // Timestamps are compared as strings, so order is chronological only if all share one
        // format. A ticket with neither timestamp sorts last.
        val data = client.get(apiPath("tickets")).array("tickets")
        return data.objects()
            .map { it.toTicket() }
            .sortedByDescending { it.updatedAt ?: it.createdAt }
    }

    /** One ticket plus its public (non-internal) messages. */
    suspend fun thread(id: String): TicketThread {
        val data = client.get(apiPath("tickets", id))
        val msgs = data.array("messages").objects()
            // Staff-only notes are internal; never show them to the owner.
            .filter { it.bool("is_internal") != true }
            .map {
                val role = it.string("author_role")
                TicketMessage(
                    id = it.string("id") ?: "",
                    fromStaff = role == "admin" || role == "staff" || role == "system",
                    body = it.string("body") ?: "",
                    createdAt = it.string("created_at"),
                )
            }
        // A missing "ticket" object throws even though the request itself succeeded, reported with
        // status 200.
        val ticket = data.obj("ticket")?.toTicket()
            ?: throw CloudApiException(200, "E_BAD_JSON", "No ticket")
        return TicketThread(ticket, msgs)
    }

    /** Open a ticket (and optionally link it to a server). */
    suspend fun create(
        subject: String,
        body: String,
        category: String,
        serverId: Long?,
        priority: String,
    ): Ticket {
        // Values must match these lists exactly, case included. A mismatch throws
        // IllegalArgumentException before any request is sent.
        require(category in CATEGORIES && priority in PRIORITIES)
        require(subject.isNotBlank() && body.isNotBlank())

        val payload = buildJsonObject {
            // Trimming runs before truncation, so the limit counts only the kept text. For
            // example, a 200-character subject is sent as its first 150 characters.
            put("subject", subject.trim().take(MAX_SUBJECT))
            put("body", body.trim().take(MAX_BODY))
            put("category", category)
            put("priority", priority)
            // With no server, the key is left out entirely rather than sent as null.
            serverId?.let { put("related_server_id", it) }
        }
        val result = client.post(apiPath("tickets"), payload)
        // The ticket may be wrapped under "ticket" or be the response itself.
        return (result.obj("ticket") ?: result).toTicket()
    }

    /** Append an owner reply to a ticket. */
    suspend fun reply(id: String, body: String) {
        require(body.isNotBlank())
        client.send(
            HttpMethod.Post,
            apiPath("tickets", id, "messages"),
            buildJsonObject { put("body", body.trim().take(MAX_BODY)) },
        )
    }

    private fun JsonObject.toTicket() = Ticket(
        id = string("id") ?: "",
        subject = string("subject") ?: "",
        category = string("category") ?: "other",
        status = string("status") ?: "open",
        priority = string("priority") ?: "normal",
        createdAt = string("created_at"),
        updatedAt = string("last_message_at") ?: string("updated_at"),
        lastFromStaff = string("last_message_role").let { it == "admin" || it == "system" },
    )

    companion object {
        val CATEGORIES = listOf("server", "billing", "suggestion", "other")
        val PRIORITIES = listOf("low", "normal", "high", "urgent")
        const val MAX_SUBJECT = 150
        const val MAX_BODY = 10_000
    }
}
