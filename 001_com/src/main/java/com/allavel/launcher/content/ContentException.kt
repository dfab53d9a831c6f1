package com.allavel.launcher.content

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * A content-marketplace failure shown to the user, carrying a typed [kind]
 * so callers can tell the failures apart.
 */
class ContentException(
    val kind: Kind,
    text: UiText,
    /** The project the failure is about, when known. */
    val subject: String = "",
    /** The second project involved, when there is one: a required dependency
     *  (what to add) or an incompatible mod (what to remove). */
    val other: String? = null,
) : UserFacingException(text) {
    enum class Kind {
        /** No such project on the marketplace at all. */
        PROJECT_NOT_FOUND,
        /** No such version of the project. */
        VERSION_NOT_FOUND,
        /** The version belongs to a different project than was named. */
        WRONG_PROJECT,
        /** The project exists but has no version compatible with this instance. */
        NO_COMPATIBLE_VERSION,
        /** A dependency the chosen version needs isn't installed. */
        DEPENDENCY_MISSING,
        /** A project the chosen version declares incompatible is installed. */
        INCOMPATIBLE,
        /** Files that may not be redistributed and must be fetched manually. */
        DISTRIBUTION_DISABLED,
        /** A file name wouldn't be safe as a single path segment. */
        BAD_FILE_NAME,
        /** Something with this name is already in the folder. */
        FILE_EXISTS,
        /** The provider sent no digest for the file. */
        MISSING_HASH,
    }

    companion object {
        /**
         * The first candidate's project title is used both as the message argument and as
         * [subject]. Each candidate is listed by its ref title, or by its file name when that
         * title is blank. An empty list gives an empty title and an empty listing rather than
         * failing.
         */
        fun distributionDisabled(items: List<Candidate>) = ContentException(
            Kind.DISTRIBUTION_DISABLED,
            UiText.of(
                ContentStrings.blockedInstall,
                items.firstOrNull()?.projectTitle.orEmpty(),
                items.joinToString { it.ref.title.ifBlank { it.file.fileName } },
            ),
            subject = items.firstOrNull()?.projectTitle.orEmpty(),
        )
    }
}
