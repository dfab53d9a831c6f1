package com.allavel.launcher.features.packauthor

import com.allavel.launcher.features.serverpacks.ModSide
import com.allavel.launcher.features.serverpacks.SideReason

/**
 * One source mod's plan — its classifier suggestion ([detected]) against any explicit
 * side chosen for this mod ([mark]). Display and files go by the side actually in use.
 */
data class SourceMod(
    val path: String,
    val key: String,
    val title: String,
    val project: String?,
    val sha1: String?,
    val detected: ModSide,
    val reason: SideReason,
    /** The side chosen explicitly for this mod, or none. */
    val mark: PackSide?,
) {
    /** The side actually in use: the explicit mark, else the suggestion (anything but client-only counts as both). */
    val side: PackSide
        get() = mark ?: if (detected == ModSide.CLIENT_ONLY) PackSide.CLIENT else PackSide.BOTH

    /**
     * Each flag only excludes the opposite side: SERVER keeps a mod out of the client and CLIENT
     * keeps it out of the server, while any other side, such as BOTH, leaves it in both.
     */
    val inClient: Boolean get() = side != PackSide.SERVER
    val inServer: Boolean get() = side != PackSide.CLIENT
}
