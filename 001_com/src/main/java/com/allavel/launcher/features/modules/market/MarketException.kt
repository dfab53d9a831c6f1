package com.allavel.launcher.features.modules.market

import java.io.IOException

/** An error answer of the Modules Market: its HTTP [status], error [code] and [detail]. */
class MarketException(
    val status: Int,
    val code: String,
    val detail: String,
) : IOException(detail)
