package com.allavel.launcher.features.hosting.extras

import com.allavel.launcher.features.hosting.local.LocalServer

/**
 * Regrava a voice-config do servidor com a porta local atual e o endereço
 * do relay. Sem voz ligada ou sem plataforma conhecida, não faz nada.
 */
internal suspend fun refreshVoiceHostTask(
    server: LocalServer, extras: ServerExtras,
) {
    val extra = server.voice ?: return
    // Software with no known platform has no voice config path, so nothing is written.
    val platform = ExtraPlatform.of(server.software) ?: return
    extras.writeVoiceConfig(
        configFile = extras.local.serverDir(server.id).resolve(platform.voiceConfig),
        udpPort = extra.localPort,
        endpoint = extras.status(extra, installed = false).address,
    )
}
