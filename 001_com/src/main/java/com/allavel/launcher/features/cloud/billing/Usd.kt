package com.allavel.launcher.features.cloud.billing

import com.allavel.launcher.features.hosting.formatUsd

/** An amount in cents as dollars with two decimals, e.g. 1234 -> "12.34". */
fun Long.usd(): String = formatUsd(this / 100.0)

fun Int.usd(): String = toLong().usd()
