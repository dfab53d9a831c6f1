package com.allavel.launcher.auth.allavel

import com.allavel.launcher.features.friends.ChatRules
import com.allavel.launcher.features.friends.PresencePack
import com.allavel.launcher.game.launch.GameSession
import com.allavel.launcher.instances.Instance

/**
 * Que está jogando, pra Presença mostrar ao amigo: versão + loader EXATOS (do [Instance]) + o
 * servidor multiplayer se houver.
 */
data class PresenceGame(
    val mcVersion: String,
    val loader: String,
    val server: String? = null,
    // Nome da instância — OPT-IN, gateado por `shareInstance`, e sanitizado/limitado antes de sair.
    val instance: String? = null,
    // "Hosting" — a instância atual está ANFITRIANDO um servidor. Quando true, [server] é o endereço
    // que o amigo deve entrar pra jogar.
    val hosting: Boolean = false,
    // Manifesto da instância (mods/resource packs) pra o convite levar o setup completo. Nulo = só
    // a versão. [current] já tem a Instance ali; só repassa.
    val pack: PresencePack? = null,
) {
    companion object {
        // Versão do Minecraft: letras/dígitos/._+- e espaço (cobre 1.20.1, 25w14craftmine,
        // 1.21.10-pre1), teto 48.
        private val MC_VERSION = Regex("^[0-9A-Za-z][0-9A-Za-z._ +-]{0,47}$")
        // Host + porta opcional. Sem barra/esquema. A porta aqui só é checada no formato (1–5
        // dígitos, sem zero à esquerda); o intervalo 1–65535 é checado em [serverOf].
        private val SERVER = Regex("^[A-Za-z0-9_][A-Za-z0-9_.-]{0,252}(:[1-9][0-9]{0,4})?$")
        private const val DEFAULT_PORT = 25565

        /** Servidor EXATO desta sessão, no formato `host` (porta padrão omitida) ou `host:porta`.
         *  null = singleplayer, ou o host/porta não passa na validação. */
        fun serverOf(quickPlay: com.allavel.launcher.game.launch.QuickPlay?): String? {
            val mp = quickPlay as? com.allavel.launcher.game.launch.QuickPlay.Multiplayer ?: return null
            // Port 25565 is dropped, so a session on port 25566 gives "host:25566" but on 25565
            // gives just "host".
            val server = if (mp.port == DEFAULT_PORT) mp.host else "${mp.host}:${mp.port}"
            // Porta fora de 1..65535 também é rejeitada.
            val ok = server.length <= 261 && SERVER.matches(server) && mp.port in 1..65535
            // The regex allows ports up to 99999, so the range check is what rejects 65536 and
            // above.
            return server.takeIf { ok }
        }

        /**
         * O que está jogando agora, ou null.
         * [running] já é a lista de instâncias vivas. Se alguma está ANFITRIANDO, essa prevalece.
         * Senão, a 1ª com sessão multiplayer, senão a primeira. O servidor da sessão só sai se
         * [shareServer] (opt-in de privacidade); o endereço de hosting sai sempre.
         */
        fun current(
            running: Set<String>,
            sessions: Map<String, GameSession>,
            instance: (String) -> Instance?,
            shareServer: Boolean,
            // Opt-in EXTRA: compartilhar também o NOME da instância e o manifesto do setup.
            shareInstance: Boolean = true,
            hosting: (String) -> String? = { null },
            pack: (Instance) -> PresencePack? = { null },
        ): PresenceGame? {
            if (running.isEmpty()) return null
            // The hosting instance wins even over one with a multiplayer session.
            val hostingId = running.firstOrNull { hosting(it) != null }
            val id = hostingId
                ?: running.firstOrNull { sessions[it]?.quickPlay is com.allavel.launcher.game.launch.QuickPlay.Multiplayer }
                ?: running.first()
            // If the chosen id has no Instance, presence is null; other running instances are not
            // tried.
            val inst = instance(id) ?: return null
            // An unrecognised version string suppresses the whole presence, not just the field.
            if (!MC_VERSION.matches(inst.minecraftVersion)) return null
            // hosting is called again here. An address failing validation clears hosting and falls
            // back to the session server.
            val hostEntry = hostingId?.let { hosting(it) }?.takeIf { it.length <= 261 && SERVER.matches(it) }
            val server = hostEntry
                ?: if (shareServer) serverOf(sessions[id]?.quickPlay) else null
            return PresenceGame(
                mcVersion = inst.minecraftVersion,
                loader = inst.loader.id,
                server = server,
                instance = if (shareInstance) instanceName(inst.name) else null,
                hosting = hostEntry != null,
                // Manifesto do setup (mods/RPs). Mesmo opt-in do nome da instância: gateado por
                // shareInstance.
                pack = if (shareInstance) pack(inst) else null,
            )
        }

        /**
         * Limpa o nome da instância pro que sai pro amigo via [ChatRules.clean] e corta em 64 code
         * points. `null` se sobrar vazio.
         */
        fun instanceName(name: String): String? {
            val c = ChatRules.clean(name, false)
            // Cutting by code points keeps surrogate pairs whole; 70 code points become the first
            // 64.
            return if (c.isEmpty()) null else c.take(c.offsetByCodePoints(0, minOf(64, c.codePointCount(0, c.length))))
        }
    }
}
