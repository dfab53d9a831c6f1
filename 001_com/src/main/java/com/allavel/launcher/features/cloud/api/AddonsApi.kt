/*
 * Wraps a server's addon endpoints and a modpack search proxy on top of CloudClient, turning
 * loosely typed JSON into AddonSearch, InstalledAddons, AddonInstall and AddonHit values. Inputs
 * are trimmed or clamped before sending. Response fields are read with null fallbacks, so missing
 * keys become defaults rather than errors. Addon search and modpack search share one hit mapper.
 * Modpack install needs two requests in order: a startup environment patch, then the install post.
 */
package com.allavel.launcher.features.cloud.api

import io.ktor.http.HttpMethod
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Addon search and install for a server, plus Modrinth modpack search
 * (via the v6 proxy) and modpack install.
 */
class AddonsApi(private val client: CloudClient) {
    /**
     * The query is trimmed and cut to 100 characters, a negative offset becomes 0, and the limit
     * is clamped to 1..50, so limit 100 sends "50" and limit 0 sends "1".
     */
    suspend fun search(id: String, query: String, offset: Int = 0, limit: Int = 24): AddonSearch {
        val res = client.get(
            ServersApi.path(id, "addons", "search"),
            query = listOf(
                "query" to query.trim().take(100),
                "offset" to offset.coerceAtLeast(0).toString(),
                "limit" to limit.coerceIn(1, 50).toString(),
            ),
        )
        // When the response has no context object, type, loader and version all come back null.
        val ctx = res.obj("context")
        return AddonSearch(
            hits = res.array("hits").objects().map { it.hit() },
            total = res.int("total_hits") ?: 0,
            type = ctx?.string("type"),
            loader = ctx?.string("loader"),
            version = ctx?.string("version"),
        )
    }

    suspend fun installed(id: String): InstalledAddons {
        val res = client.get(ServersApi.path(id, "addons", "installed"))
        // Slashes are stripped from both ends, so "/mods/" becomes "mods". A missing value falls
        // back to "/plugins", which gives "plugins".
        val target = (res.string("target_directory") ?: "/plugins").trim('/')
        return InstalledAddons(
            directory = target,
            type = res.string("addon_type"),
            addons = res.array("installed").objects().mapNotNull { f ->
                val name = f.string("name")?.takeIf { RemotePaths.isSafeName(it) } ?: return@mapNotNull null
                // cleanName falls back to name, and enabled is false only when the field is
                // explicitly false. path defaults to the directory joined with the name, e.g.
                // "plugins/foo.jar".
                InstalledAddon(
                    name = name,
                    cleanName = f.string("clean_name") ?: name,
                    enabled = f.bool("enabled") != false,
                    size = f.long("size") ?: 0,
                    path = f.string("path") ?: "$target/$name",
                )
            },
        )
    }

    /** Installs an addon by project id; [title] is sent cut to 100 characters. */
    suspend fun install(id: String, projectId: String, title: String?): AddonInstall {
        val res = client.post(
            ServersApi.path(id, "addons", "install"),
            body = buildJsonObject {
                put("project_id", projectId)
                // When title is null the key is left out of the body entirely.
                if (title != null) put("title", title.take(100))
            },
            timeoutMs = 180_000L,
        )
        val file = res.obj("file")
        // The name is null when the response has no file object, and pending is true only when the
        // field is literally true.
        return AddonInstall(file?.string("name"), res.bool("pending") == true)
    }

    /**
     * Modpacks via the v6 Modrinth proxy, optionally filtered by [loader].
     * The offset is clamped to 0..960.
     */
    suspend fun searchModpacks(query: String, loader: String?, offset: Int = 0): List<AddonHit> {
        val params = buildList {
            add("query" to query.trim().take(100))
            add("offset" to offset.coerceIn(0, 960).toString())
            if (loader != null) add("loader" to loader)
        }
        // Only the hits are returned; no total count is read from this response.
        val res = client.get(apiPath("v6", "modrinth", "modpacks"), query = params, false)
        return res.array("hits").objects().map { it.hit() }
    }

    /**
     * Installs a Modrinth modpack: sets MODPACK_PROJECT_ID (and clears
     * MODPACK_VERSION_ID) in the startup environment, then triggers the
     * modpack install.
     */
    suspend fun installModpack(id: String, projectId: String): String? {
        // The patch response is discarded, and it runs before the install post so the install sees
        // the new project id.
        client.send(
            HttpMethod.Patch,
            ServersApi.path(id, "startup"),
            buildJsonObject {
                put("environment", buildJsonObject {
                    put("MODPACK_PROJECT_ID", projectId)
                    put("MODPACK_VERSION_ID", "")
                })
            },
        )
        return client.postMessage(ServersApi.path(id, "modpack", "install"), timeoutMs = 320_000L)
    }

    private fun JsonObject.hit() = AddonHit(
        projectId = string("project_id") ?: string("id").orEmpty(),
        slug = string("slug"),
        title = string("title").orEmpty(),
        description = string("description").orEmpty(),
        iconUrl = string("icon_url")?.takeIf { it.startsWith("https://") },
        downloads = long("downloads") ?: 0,
        author = string("author"),
    )
}
