package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Soporte (tickets) de la API cloud.
 *
 * El hilo (`thread`) SOLO devuelve mensajes con `is_internal` distinto de `true`.
 * Parseo con los helpers `obj`/`array`/`objects`/`string`/`bool`.
 *
 *  - `create` exige que `category` esté en [CATEGORIES] y `priority` en [PRIORITIES].
 *  - `body` se recorta a `MAX_BODY` y `subject` a `MAX_SUBJECT` antes de enviar.
 */
class SupportApi(private val client: CloudClient) {

    /**
     * GET `/api/tickets` → `{ "tickets": [ {...}, ... ] }`. Cada item se mapea con [ticket].
     * Ordenado por `updatedAt` (o `createdAt` si falta) descendente.
     */
    suspend fun tickets(): List<Ticket> {
        val root = client.get(apiPath("tickets"))
        // Dates are compared as raw strings; tickets with neither date are null and sort after
        // every dated one.
        return objects(array(root, "tickets"))
            .map { ticket(it) }
            .sortedByDescending { it.updatedAt ?: it.createdAt }
    }

    /**
     * GET `/api/tickets/{id}` → `{ "ticket": {...}, "messages": [ {...}, ... ] }`.
     * Se descartan los mensajes con `is_internal=true`. Cada mensaje:
     * `{ "id", "author_role", "is_internal", "body", "created_at" }`.
     * El ticket sale con el mismo mapeo que las filas de la lista.
     */
    suspend fun thread(id: String): TicketThread {
        val root = client.get(apiPath("tickets", id))
        // A non-object response fails this cast with ClassCastException instead of a
        // CloudApiException.
        val rootObj = root as JsonObject
        val messages = objects(array(rootObj, "messages"))
            .filter { bool(it, "is_internal") != true } // NUNCA mostrar notas internas del staff
            .map { m ->
                val authorRole = string(m, "author_role")
                TicketMessage(
                    id = string(m, "id") ?: "",
                    fromStaff = authorRole == "admin" || authorRole == "staff" || authorRole == "system",
                    body = string(m, "body") ?: "",
                    createdAt = string(m, "created_at"),
                )
            }
        // Reports status 200 because the HTTP call succeeded and only the payload shape is wrong.
        val ticketObj = obj(rootObj, "ticket")
            ?: throw CloudApiException(200, "E_BAD_JSON", "No ticket")
        return TicketThread(ticket = ticket(ticketObj), messages = messages)
    }

    /**
     * POST `/api/tickets`. Body: `{ "subject", "body", "category", "priority", "related_server_id"? }`.
     * `related_server_id` SOLO se incluye si `serverId != null`. Devuelve el ticket creado
     * (`{ "ticket": {...} }` o directo).
     */
    suspend fun create(
        subject: String,
        body: String,
        category: String,
        serverId: Long?,
        priority: String,
    ): Ticket {
        // Throws IllegalArgumentException before any request is sent.
        require(category in CATEGORIES && priority in PRIORITIES)
        // The blank check guarantees the trimmed text is non-empty.
        require(subject.isNotBlank() && body.isNotBlank())

        val json = buildJsonObject {
            // Trim comes first, so the limit applies to content: a 200-char subject sends its
            // first 150 chars.
            put("subject", subject.trim().take(MAX_SUBJECT))
            put("body", body.trim().take(MAX_BODY))
            put("category", category)
            put("priority", priority)
            // related_server_id SOLO si hay servidor elegido.
            if (serverId != null) put("related_server_id", serverId)
        }
        val root = client.post(apiPath("tickets"), json)
        val rootObj = root as JsonObject
        // Accepts both the wrapped and the bare ticket response.
        return ticket(obj(rootObj, "ticket") ?: rootObj)
    }

    /** POST `/api/tickets/{id}/messages`; el `body` se recorta a [MAX_BODY]. */
    suspend fun reply(id: String, body: String) {
        require(body.isNotBlank())
        val json = buildJsonObject {
            put("body", body.trim().take(MAX_BODY))
        }
        client.send(HttpMethod.Post, apiPath("tickets", id, "messages"), json)
    }

    private fun ticket(t: JsonObject): Ticket {
        val id = string(t, "id") ?: ""
        val subject = string(t, "subject") ?: ""
        // Missing fields fall back to defaults, so a sparse row still maps to a Ticket.
        val category = string(t, "category") ?: "other"
        val status = string(t, "status") ?: "open"
        val priority = string(t, "priority") ?: "normal"
        val createdAt = string(t, "created_at")
        val updatedAt = string(t, "updated_at")
        // La fecha del último mensaje tiene prioridad sobre updated_at.
        val lastMessageAt = string(t, "last_message_at") ?: updatedAt
        val lastMessageRole = string(t, "last_message_role")
        // Only the admin and system roles count here, so a last message with role "staff" leaves
        // lastFromStaff false.
        val lastFromStaff = lastMessageRole == "admin" || lastMessageRole == "system"
        return Ticket(
            id = id,
            subject = subject,
            category = category,
            status = status,
            priority = priority,
            createdAt = createdAt,
            updatedAt = lastMessageAt,
            lastFromStaff = lastFromStaff,
        )
    }

    companion object {
        // Longitudes máximas de subject/body; se recortan antes de enviar.
        const val MAX_SUBJECT = 150
        const val MAX_BODY = 10_000

        // Valores aceptados por create.
        val CATEGORIES = listOf("server", "billing", "suggestion", "other")
        val PRIORITIES = listOf("low", "normal", "high", "urgent")
    }
}
