package com.allavel.launcher.features.serverpacks

/**
 * Decide a mod's side from the three signals, highest precedence first: an explicit jar marker, then
 * Modrinth, then the denylist — and otherwise default to [ModSide.SERVER]. Pure.
 */
fun decideSide(jar: JarMods, fileName: String, modrinthServerSide: String?): Pair<ModSide, SideReason> = when {
    jar.clientOnly -> ModSide.CLIENT_ONLY to SideReason.JAR_METADATA
    modrinthServerSide == "unsupported" -> ModSide.CLIENT_ONLY to SideReason.MODRINTH
    // Any other Modrinth value, such as "optional", means SERVER and outranks the denylist.
    modrinthServerSide != null -> ModSide.SERVER to SideReason.MODRINTH
    KnownClientOnly.matches(jar.ids, fileName) -> ModSide.CLIENT_ONLY to SideReason.KNOWN_CLIENT_ONLY
    else -> ModSide.SERVER to SideReason.UNKNOWN
}
