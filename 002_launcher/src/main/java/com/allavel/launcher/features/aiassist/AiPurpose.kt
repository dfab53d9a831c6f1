package com.allavel.launcher.features.aiassist

/** The AI feature categories, each with its own consent + outbound preview. */
enum class AiPurpose(val id: String) {
    /**
     * id differs from the constant name, e.g. SERVER_LOG has id "server-log".
     */
    CRASH("crash"),
    MODPACK("modpack"),
    TRANSLATE("translate"),
    FPS("fps"),
    CHANGE("change"),
    SERVER_LOG("server-log"),
    CONFIG("config"),
}
