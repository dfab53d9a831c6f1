package com.allavel.launcher.features.hosting.extras

import com.allavel.launcher.features.hosting.local.LocalServer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rewrites the voice config ([ExtraPlatform.voiceConfig]) with the current address of the
 * server's voice extra. No-op without a voice [UdpExtra] or a known [platform][ExtraPlatform.of].
 */
internal suspend fun ServerExtras.refreshVoiceHost(server: LocalServer) = withContext(Dispatchers.IO) {
  val voice = server.voice ?: return@withContext
  // Unknown software has no voice config path, so the function returns without writing anything.
  val platform = ExtraPlatform.of(server.software) ?: return@withContext
  // The local port and the current address are written together on every refresh.
  writeVoiceConfig(local.serverDir(server.id).resolve(platform.voiceConfig), voice.localPort, status(voice, false).address)
}
