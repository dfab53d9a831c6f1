package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelHttp
import com.allavel.launcher.core.net.launcherJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Shared-instances API client. */
class SharedInstancesClient {

    private val json = launcherJson

    sealed interface HowItWorks {
        data class Text(val value: String) : HowItWorks
        data class Structured(val id: String, val symbol: String?, val name: String, val summary: String) : HowItWorks
    }

    @Serializable
    data class CloseBehavior(
        val choices: List<String> = listOf("ask", "minimize", "exit"),
        val default: String = "ask",
        val effective: String = "ask",
    )

    @Serializable
    data class FeatureUi(
        val currentVersion: String = "0.1.0",
        @SerialName("maxUsers") val maxUsers: Int = 30,
        val howItWorks: JsonElement = JsonNull,
        val closeBehavior: CloseBehavior = CloseBehavior(),
    )

    @Serializable
    data class StageFiles(val stage: String, val files: List<String>)

    // ─── Notifications ────────────────────────────────────────────

    @Serializable
    data class BannerPayload(
        val type: String = "info", val title: String = "", val message: String = "",
        val actionLabel: String? = null, val actionUrl: String? = null,
    )
    @Serializable
    data class SharedBannerPayload(
        @SerialName("publicId") val publicId: String, val owner: String,
        val version: String, @SerialName("friendly_name") val friendlyName: String,
    )
    @Serializable
    data class Notification(
        val id: String, val type: String, val payload: JsonElement = JsonNull,
        val status: String = "", val scope: String = "User",
        @SerialName("notName") val notMine: Boolean = true,
    )
    @Serializable
    data class NotificationsList(val notifications: List<Notification> = emptyList())

    @Serializable
    data class AnnouncementItem(
        val id: String, val title: String, val imageUrl: String?,
        val ctaUrl: String, val dismissible: Boolean,
    )
    @Serializable
    data class AnnouncementList(val announcements: List<AnnouncementItem> = emptyList())

    @Serializable
    data class ContentBlockItem(
        val id: String, val title: String, val kind: String,
        val blockType: String?, val targetUrl: String?,
        val image1x: String?, val image2x: String?, val imageAlt: String?,
        val content: String?,
    )
    @Serializable
    data class ContentBlockSetItem(
        val id: String, val title: String, val placement: String,
        val layout: String, val blocks: List<ContentBlockItem>,
    )
    @Serializable
    data class ContentBlocksResponse(
        val sets: List<ContentBlockSetItem> = emptyList(),
        val minice: String? = null,
    )

    @Serializable
    private class BrowseResponse(
        val total: Int,
        val page: Int,
        val instances: List<SharedInstanceSummary>,
        val categories: List<String>,
        @SerialName("featuredIds") private val rawFeaturedIds: List<String>? = null,
    ) {
        // A missing or null "featuredIds" field reads as an empty list, so callers never see null.
        val featuredIds: List<String> get() = rawFeaturedIds ?: emptyList()
    }
    @Serializable private class TagAck(val ok: Boolean)
    @Serializable private class ReportAck(val id: String, val status: String)
    @Serializable private class VisAck(val minecraftUuid: String, val visible: Boolean)
    @Serializable private class PublicIdReq(val publicId: String)

    /** Writes "friends" only for friends-only access: "all", or the given ids that are valid user ids. */
    private fun JsonObjectBuilder.accessFriends(access: String, friends: List<String>?, allFriends: Boolean) {
        /**
         * Any access other than "friends" writes no "friends" key at all, whatever allFriends or
         * friends hold.
         */
        if (access != "friends") return
        /**
         * allFriends wins over the list: the literal "all" is written and the given ids are
         * ignored.
         */
        if (allFriends) {
            put("friends", "all")
        } else {
            // A null list counts as empty. Ids that fail AllavelHttp.USER_ID are dropped, so ["x",
            // validId] writes [validId], and an all-invalid list writes [].
            put("friends", JsonArray((friends ?: emptyList()).filter(AllavelHttp.USER_ID::matches).map { JsonPrimitive(it) }))
        }
    }

    companion object {
        /** Encodes the manifest, leaving out empty folders and always writing loader_version (null when unset). */
        fun encodeManifest(m: SharedManifest): JsonObject {
            val obj = launcherJson.encodeToJsonElement(SharedManifest.serializer(), m).jsonObject
            // The "folders" key is dropped only when the list is empty; a non-empty list is kept
            // as encoded.
            val base = if (m.folders.isEmpty()) obj - "folders" else obj
            // The plus keeps every other key and adds loader_version, replacing any value already
            // encoded. The key is always present: an unset loaderVersion gives "loader_version":
            // null rather than a missing key.
            return JsonObject(base + ("loader_version" to (m.loaderVersion?.let { JsonPrimitive(it) } ?: JsonNull)))
        }
    }
}
