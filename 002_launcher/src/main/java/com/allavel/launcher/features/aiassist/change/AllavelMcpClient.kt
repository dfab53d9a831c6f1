/*
 * Sends JSON-RPC 2.0 requests to a single HTTP endpoint and turns the replies into tool lists and
 * tool results. Both list and call go through rpc, which numbers each request from a shared
 * counter, posts it and hands the body to message, then pass the parsed reply to the pure
 * companion parsers tools or result. Transport failures, non-success statuses and unreadable
 * bodies raise IOException. A JSON-RPC error on a tool call instead becomes an McpResult with
 * isError set.
 */
package com.allavel.launcher.features.aiassist.change

import com.allavel.launcher.core.net.launcherJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Client for Allavel's MCP server over Streamable HTTP (JSON-RPC 2.0): lists the server's
 * tools and relays tool calls to it.
 */
class AllavelMcpClient(
    private val http: HttpClient,
    private val endpoint: String,
) : McpTools {
    /**
     * Shared by all calls on this instance; incrementAndGet makes the first request id 1 and keeps
     * ids distinct even when calls run concurrently.
     */
    private val ids = AtomicInteger()

    private suspend fun rpc(method: String, params: JsonObject): JsonObject {
        val body = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", ids.incrementAndGet())
            put("method", method)
            put("params", params)
        }.toString()
        val resp = http.post(endpoint) {
            contentType(ContentType.Application.Json)
            // Accept both plain JSON and SSE answers.
            header("Accept", "application/json, text/event-stream")
            header("MCP-Protocol-Version", PROTOCOL)
            setBody(body)
            timeout { requestTimeoutMillis = 30_000 }
        }
        // The status is checked before the body is read, so an HTTP error body is never parsed or
        // shown.
        if (!resp.status.isSuccess()) throw IOException("The Allavel MCP server answered HTTP ${resp.status.value}")
        return message(resp.bodyAsText())
    }

    override suspend fun list(): List<McpTool> {
        val result = rpc("tools/list", JsonObject(emptyMap()))
        return tools(result)
    }

    override suspend fun call(name: String, arguments: JsonObject): McpResult {
        val rpc = rpc(
            "tools/call",
            buildJsonObject {
                put("name", name)
                put("arguments", arguments)
            },
        )
        return result(rpc)
    }

    companion object {
        // MCP protocol revision sent with each request.
        const val PROTOCOL = "2025-06-18"

        /** Parses an answer that is either plain JSON or SSE `data:` frames; the last non-empty frame is used. */
        fun message(body: String): JsonObject {
            val text = body.trim()
            // A body beginning with "{" is read as plain JSON; anything else is treated as SSE,
            // e.g. "event: message\ndata: {...}" yields the object after the data: prefix.
            val json = if (text.startsWith("{")) {
                text
            } else {
                text.lines()
                    .filter { it.startsWith("data:") }
                    .map { it.removePrefix("data:").trim() }
                    .lastOrNull { it.isNotEmpty() }
            }
            // No data frame, invalid JSON and a non-object value such as "[1]" all end in the same
            // IOException.
            return runCatching { json?.let { launcherJson.parseToJsonElement(it) as? JsonObject } }
                .getOrNull()
                ?: throw IOException("The Allavel MCP server sent an unreadable answer")
        }

        fun tools(message: JsonObject): List<McpTool> {
            // A reply without result.tools, including a JSON-RPC error, yields an empty list
            // rather than an exception.
            val arr = (message["result"] as? JsonObject)?.get("tools") as? JsonArray ?: emptyList()
            return arr.mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Entries that are not objects or lack a primitive name are skipped; the
                // description and schema fall back to empty values.
                val name = (o["name"] as? JsonPrimitive)?.content ?: return@mapNotNull null
                McpTool(
                    name = name,
                    description = (o["description"] as? JsonPrimitive)?.content.orEmpty(),
                    inputSchema = o["inputSchema"] as? JsonObject ?: JsonObject(emptyMap()),
                )
            }
        }

        fun result(message: JsonObject): McpResult {
            // The error member is checked before result, so a reply with both is reported as an
            // error.
            val error = message["error"] as? JsonObject
            if (error != null) {
                return McpResult(
                    text = (error["message"] as? JsonPrimitive)?.content ?: "Tool error",
                    structured = null,
                    isError = true,
                )
            }
            val result = message["result"] as? JsonObject ?: return McpResult("No result", null, isError = true)
            val content = result["content"] as? JsonArray ?: emptyList()
            // Only content items that carry a primitive text field are kept, joined by newlines:
            // items "a" and "b" give "a\nb".
            val text = content
                .mapNotNull { (it as? JsonObject)?.get("text") as? JsonPrimitive }
                .joinToString("\n") { it.content }
            return McpResult(
                text = text,
                structured = result["structuredContent"] as? JsonObject,
                isError = (result["isError"] as? JsonPrimitive)?.booleanOrNull == true,
            )
        }
    }
}
