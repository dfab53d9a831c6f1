package com.allavel.launcher.features.dropinstall

/** Reasons a dropped entry is refused. */
enum class DropRejection {
    /**
     * Any value here set as a DropItem's rejection makes that item non-installable, so it is never
     * placed on confirm or checked by default, even when its status is READY.
     */
    EXECUTABLE,
    DISGUISED_PROGRAM,

    /** A script disguised as content. */
    DISGUISED_SCRIPT,

    NOT_AN_ARCHIVE,
    PATH_TRAVERSAL,
    ZIP_BOMB,
    TOO_MANY_ENTRIES,
    LINK,
    TOO_LARGE,

    /** A plugin dropped on an instance. */
    PLUGIN_ON_INSTANCE,

    /** A pack nested inside the drop. */
    NESTED_PACK,

    /** A zip holding jars. */
    ZIP_OF_JARS,

    /** A Bedrock world. */
    BEDROCK,

    /** An image. */
    IMAGE,

    /** An archive that is none of the known content kinds. */
    UNKNOWN_ARCHIVE,

    /** A folder that is none of the known content kinds. Distinct from [UNKNOWN_ARCHIVE] for folders. */
    UNKNOWN_FOLDER,

    /** A type that can't be classified. */
    UNSUPPORTED_TYPE,

    /** A drop name that is not a legal file name. */
    BAD_NAME,

    NO_WORLD,
    ONE_MODPACK,

    /** Content that isn't meant for a server. */
    NOT_FOR_SERVER,

    /** An entry whose bytes can't be read. */
    UNREADABLE,
}
