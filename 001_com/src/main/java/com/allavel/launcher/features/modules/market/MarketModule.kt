package com.allavel.launcher.features.modules.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One module of the marketplace, with its approved versions. */
@Serializable
data class MarketModule(
    val slug: String,
    val name: String,
    val description: String = "",
    val official: Boolean = false,
    @SerialName("latest_version") val latestVersion: String? = null,
    val versions: List<MarketVersion> = emptyList(),
    val owner: MarketOwner = MarketOwner(),
)

/** The module's publisher and whether they are online. */
@Serializable
data class MarketOwner(
    val id: String = "",
    val live: Boolean = false,
)

/** One page of a catalog listing and the number of matches in all pages. */
@Serializable
data class MarketPage(
    val items: List<MarketModule> = emptyList(),
    val total: Int = 0,
)

/** A downloaded module package and the `X-Content-SHA256` header sent with it (lowercased), if any. */
class DownloadedPackage(val bytes: ByteArray, val headerSha256: String?)
