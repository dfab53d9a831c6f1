package com.allavel.launcher.core.discord

import java.io.IOException

/**
 * Something went wrong talking to Discord once we had connected.
 *
 * Distinct from "Discord is not running", which is reported by returning `null`
 * from [DiscordRpcConnection.open].
 */
internal class DiscordRpcException(message: String) : IOException(message)
