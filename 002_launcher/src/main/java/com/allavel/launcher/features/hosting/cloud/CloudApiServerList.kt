package com.allavel.launcher.features.hosting.cloud

/**
 * Lists the servers through the v1 API and maps each one to a [CloudServer].
 */
internal suspend fun CloudApi.serverList(): List<CloudServer> =
    servers.list().map(CloudServer::of)
