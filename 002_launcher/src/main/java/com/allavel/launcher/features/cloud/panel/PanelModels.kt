package com.allavel.launcher.features.cloud.panel

import com.allavel.launcher.features.cloud.api.ApiPath
import com.allavel.launcher.features.cloud.api.CloudClient
import com.allavel.launcher.features.cloud.api.string

import io.ktor.http.HttpMethod

import java.net.URI

import kotlinx.serialization.json.JsonElement

// Extrae la URL firmada de la respuesta. Solo se acepta https, o http hacia
// loopback.
fun signedUrl(e: JsonElement?): String? {
    val o = PanelJson.unwrap(e)
    // The first key present wins: url, then download_url, then signed_url.
    val url = o?.string("url")
        ?: o?.string("download_url")
        ?: o?.string("signed_url")
        ?: return null
    // A malformed URL gives null instead of throwing.
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    // Only these two exact host strings count as loopback.
    val loopback = uri.host == "127.0.0.1" || uri.host == "localhost"
    // Scheme checks ignore case, and a null scheme fails both.
    return if (
        uri.scheme.equals("https", ignoreCase = true) ||
        (uri.scheme.equals("http", ignoreCase = true) && loopback)
    ) {
        url
    } else {
        null
    }
}

// GET que devuelve el cuerpo JSON de la respuesta.
suspend fun PanelApi.getJson(
    path: ApiPath,
    query: List<Pair<String, String>> = emptyList(),
): JsonElement? = client.json(CloudClient.Call(HttpMethod.Get, path, query))
