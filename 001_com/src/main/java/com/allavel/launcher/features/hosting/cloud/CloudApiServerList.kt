package com.allavel.launcher.features.hosting.cloud

/** The servers this account can access. */
internal suspend fun CloudApi.fetchServerList(): List<CloudServer> =
    servers.list().map(CloudServer::of)
