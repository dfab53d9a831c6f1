package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.*

/**
 * The signed-in account: the referral hub, notifications, settings, and API keys.
 * Each is a REST call, so the phone shows the same data the dashboard does.
 *
 * API keys are a developer credential: the raw secret returned by [createApiKey] is
 * never persisted or logged here. The caller shows it to the user.
 */
class AccountApi(private val client: CloudClient) {

    /** Your referral hub for this member's own code. [shareUrl] is the only link to
     *  paste/deep-link; no code or link is made up on the client. */
    suspend fun referral(): Referral {
        val j = client.get(apiPath("referral")) as JsonObject
        // The `recent` entries prefer `email` and fall back to `masked_email`. Entries with
        // neither are skipped.
        return Referral(
            code = j.string("code") ?: "",
            // Only surface an https share link.
            shareUrl = j.string("shareUrl")?.takeIf { it.startsWith("https://") },
            clicks = j.int("clicks") ?: 0,
            signups = j.int("signups") ?: 0,
            pendingRewards = j.int("pendingRewards") ?: 0,
            earnedCents = j.long("rewardsEarnedCents") ?: 0L,
            paidOutCents = j.long("rewardsPaidOutCents") ?: 0L,
            rewardPercent = j.int("rewardPercent"),
            referredDiscountPercent = j.int("referredDiscountPercent"),
            referredBy = j.string("referredBy"),
            recent = j.array("recent").objects().mapNotNull { it.string("email") ?: it.string("masked_email") },
        )
    }

    /** Claim a referral code for this member. Returns whether the server accepted it
     *  and its message or error text. */
    suspend fun claim(code: String): Pair<Boolean, String?> {
        // Throws `IllegalArgumentException` before any request. The trimmed code is both checked
        // and sent, so " ab12 " goes out as "ab12".
        require(code.trim().matches(REFERRAL_CODE)) { "Bad referral code" }
        val j = client.post(
            apiPath("referral", "claim"),
            buildJsonObject { put("code", code.trim()) },
        ) as JsonObject
        // Only an explicit `"ok": true` counts as accepted; a missing or non-true `ok` yields
        // false. The text prefers `message` and falls back to `error`.
        return (j.bool("ok") == true) to (j.string("message") ?: j.string("error"))
    }

    /** The notification feed with its unread count. */
    suspend fun notifications(): Notifications {
        val j = client.get(apiPath("v6", "notifications")) as JsonObject
        val items = j.array("notifications").objects().map { n ->
            Notification(
                id = n.string("id") ?: "",
                category = n.string("category"),
                title = n.string("title") ?: "",
                body = n.string("body") ?: "",
                timestamp = n.string("timestamp"),
                unread = n.bool("unread") == true,
                actionUrl = n.string("actionUrl")?.let { safeAction(it) },
                actionLabel = n.string("actionLabel"),
            )
        }
        // If the server omits `unreadCount`, it is taken from the shown items, so two unread items
        // give 2.
        return Notifications(
            items = items,
            unread = j.int("unreadCount") ?: items.count { it.unread },
        )
    }

    /** Mark one notification read. */
    suspend fun markRead(id: String) {
        client.send(
            HttpMethod.Patch,
            apiPath("v6", "notifications"),
            buildJsonObject { put("notificationId", id.take(200)) },
        )
    }

    /** Mark every unread notification read. */
    suspend fun markAllRead() {
        client.send(
            HttpMethod.Patch,
            apiPath("v6", "notifications"),
            buildJsonObject { put("markAllRead", true) },
        )
    }

    /** The two phone-app preferences that mirror the dashboard: AI opt-in and the
     *  marketing-consent toggle. */
    suspend fun settings(): AccountSettings = coroutineScope {
        // Both reads run at once. Inside `coroutineScope`, if one fails, the other is cancelled
        // and the failure is thrown from here.
        val ai = async {
            val j = client.get(apiPath("v6", "user", "ai-settings")) as JsonObject
            // Only an explicit `false` turns the setting off; a missing or null `enabled` reads as
            // on. The same rule applies to `optIn` below.
            j.bool("enabled") != false
        }
        val consent = async {
            val j = client.get(apiPath("marketing-consent")) as JsonObject
            j.bool("optIn") != false
        }
        AccountSettings(ai.await(), consent.await())
    }

    // Sets the AI opt-in read back by `settings`.
    suspend fun setAiEnabled(enabled: Boolean) {
        client.send(
            HttpMethod.Post,
            apiPath("v6", "user", "ai-settings"),
            buildJsonObject { put("enabled", enabled) },
        )
    }

    /** Marketing-consent opt-in/out. */
    suspend fun setMarketing(optIn: Boolean) {
        client.send(
            HttpMethod.Post,
            apiPath("marketing-consent"),
            buildJsonObject { put("optIn", optIn) },
        )
    }

    // ─── API keys (developer-only) ────────────────────────────────────────

    suspend fun apiKeys(): List<ApiKey> {
        val j = client.get(apiPath("v1", "keys")) as JsonObject
        return j.array("keys").objects().map { it.key() }
    }

    /** Create an API key. The returned [NewApiKey.rawToken] is shown to the user and
     *  not stored here. */
    suspend fun createApiKey(name: String, scopes: List<String>, expiresInDays: Int?): NewApiKey {
        // Every scope must appear in `SCOPES`, and at least one is required. A failure throws
        // before any request.
        require(name.isNotBlank() && scopes.isNotEmpty() && scopes.all { it in SCOPES })
        val j = client.post(
            apiPath("v1", "keys"),
            buildJsonObject {
                // A blank name is already rejected above. The name is trimmed and cut to 80
                // characters.
                put("name", name.trim().take(80))
                putJsonArray("scopes") { scopes.forEach { add(it) } }
                // When `expiresInDays` is null, the field is left out of the body.
                if (expiresInDays != null) put("expires_in_days", expiresInDays)
            },
        ) as JsonObject
        // Status 200 is used because the request succeeded but the body lacks the expected field.
        val k = j.obj("key")
            ?: throw CloudApiException(200, "E_BAD_JSON", "No key in answer")
        val key = k.key()
        // The raw token is read from the returned key object.
        val raw = k.string("token")
            ?: throw CloudApiException(200, "E_BAD_JSON", "No token in answer")
        return NewApiKey(key, raw)
    }

    /** Revoke an API key. */
    suspend fun revokeApiKey(id: String) {
        client.send(HttpMethod.Delete, apiPath("v1", "keys", id))
    }

    // Missing fields fall back to empty strings, and a missing status reads as "active".
    // Non-string scope entries are dropped.
    private fun JsonObject.key() = ApiKey(
        id = string("id") ?: "",
        name = string("name") ?: "",
        prefix = string("key_prefix") ?: "",
        scopes = array("scopes")?.mapNotNull { it.str() } ?: emptyList(),
        status = string("status") ?: "active",
        lastUsedAt = string("last_used_at"),
        expiresAt = string("expires_at"),
        createdAt = string("created_at"),
    )

    /** Allow only an https notification action (else no button). */
    private fun safeAction(url: String): String? =
        url.takeIf { it.startsWith("https://") }

    // `SCOPES` has 11 entries, so `DEFAULT_SCOPES` keeps 9.
    companion object {
        /** Accepted referral-code shape: 2–40 letters, digits, `_` or `-`. */
        val REFERRAL_CODE = Regex("^[A-Za-z0-9_-]{2,40}$")

        // All API-key scopes.
        val SCOPES = listOf(
            "servers:read", "servers:write", "servers:delete",
            "power:control", "files:read", "files:write",
            "console:read", "console:write",
            "allocations:manage", "backups:manage", "eggs:read",
        )

        // Default scopes: all but the destructive `servers:delete` and `backups:manage`.
        val DEFAULT_SCOPES = SCOPES - setOf("servers:delete", "backups:manage")
    }
}
