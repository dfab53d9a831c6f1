package com.allavel.launcher.content

import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException

/**
 * Refus de l'installeur de contenu, porté jusqu'à l'interface.
 *
 * [kind] est ce que l'UI branche pour choisir un message ; [subject] désigne le
 * contenu concerné (titre du projet).
 */
class ContentException(
    val kind: Kind,
    text: UiText,
    val subject: String = "",
    val other: String? = null,
) : UserFacingException(text) {

    /**
     * Kept apart from the text so callers can branch on the reason without parsing the message.
     */
    enum class Kind {
        /** Aucun projet ne correspond. */
        PROJECT_NOT_FOUND,

        /** Aucune version ne correspond. */
        VERSION_NOT_FOUND,

        /** La version appartient à un autre projet que celui attendu. */
        WRONG_PROJECT,

        /** Le projet n'a aucune version compatible avec l'instance. */
        NO_COMPATIBLE_VERSION,

        /** Une dépendance requise manque. */
        DEPENDENCY_MISSING,

        /** Le contenu est incompatible. */
        INCOMPATIBLE,

        /** Le créateur interdit la diffusion du fichier par le launcher. */
        DISTRIBUTION_DISABLED,

        /** Nom de fichier refusé. */
        BAD_FILE_NAME,

        /** Le fichier existe déjà. */
        FILE_EXISTS,

        /** Empreinte du fichier manquante. */
        MISSING_HASH,
    }

    /**
     * With an empty list, both the title and the file list are empty strings. Only the first
     * item's projectTitle is used. Each item is listed by its ref title, or by its file name when
     * that title is blank.
     */
    companion object {
        /**
         * Contenu dont le créateur interdit la diffusion : le message cite le titre
         * du premier projet et liste les fichiers concernés.
         */
        fun distributionDisabled(items: List<Candidate>): ContentException =
            ContentException(
                Kind.DISTRIBUTION_DISABLED,
                UiText.of(
                    ContentStrings.blockedInstall,
                    items.firstOrNull()?.projectTitle ?: "",
                    items.joinToString { (it.ref.title.ifBlank { it.file.fileName }) },
                ),
                items.firstOrNull()?.projectTitle ?: "",
            )
    }
}
