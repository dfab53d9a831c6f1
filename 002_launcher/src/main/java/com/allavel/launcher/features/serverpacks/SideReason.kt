package com.allavel.launcher.features.serverpacks

/** Where a mod's side came from. */
enum class SideReason {
    MODRINTH,           // the Modrinth project's server_side
    JAR_METADATA,       // the loader's own metadata inside the file
    KNOWN_CLIENT_ONLY,  // the baked-in known list
    /**
     * Unidentified mods are kept in the pack, matching serverUnknown.
     */
    UNKNOWN,            // not identified: included
    AUTHOR,             // overridden by the owner
}
