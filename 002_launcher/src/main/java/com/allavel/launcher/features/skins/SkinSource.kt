/*
 * Lists the ways a skin can be asked for: by player name, UUID, skin id, texture hash or image
 * link. Refused instead carries a translatable reason.
 */
package com.allavel.launcher.features.skins

import com.allavel.launcher.i18n.Tr

sealed interface SkinSource {
    data class PlayerName(val name: String) : SkinSource
    data class PlayerUuid(val uuid: String) : SkinSource
    data class NameMcSkin(val id: String) : SkinSource
    data class MinecraftTexture(val hash: String) : SkinSource
    data class ImageLink(val url: String) : SkinSource
    data class Refused(val reason: Tr) : SkinSource
}
