package com.allavel.launcher.features.modpacks.share

/**
 * Résout un code de partage depuis un lien ou un code nu, et extrait un code inclus dans un texte collé.
 * Les liens web ont la forme `…/{segment}/{code}`.
 */
class ShareCodeLink(
    private val host: String,
    /** Segment autorisé dans un lien web : `…/{segment}/{code}`. */
    segment: String,
) {
    /** Préfixe du lien d'application. */
    private val deepLink: String = "allavel://$host/"

    /**
     * segment is put into the pattern unescaped, so it must hold no regex metacharacters.
     */
    private val webPath = Regex("^https?://[^/]+/$segment/", RegexOption.IGNORE_CASE)

    /**
     * Scheme is optional here. The lookarounds stop a code joined to longer alphanumerics from
     * matching. Group 1 is the code.
     */
    private val embedded = Regex(
        "(?<![A-Za-z0-9])(?:$deepLink|(?:https?://)?[a-z0-9-]+(?:\\.[a-z0-9-]+)+(?::\\d+)?/$segment/)" +
            "([A-Za-z0-9]{8,16})(?![A-Za-z0-9])",
        RegexOption.IGNORE_CASE,
    )

    companion object {
        /** Codes bruts : 8 à 16 caractères alphanumériques. */
        val CODE = Regex("^[A-Za-z0-9]{8,16}$")
        val MODPACK = ShareCodeLink("share", "s")
        val INSTANCE = ShareCodeLink("instance", "i")
    }

    /** Extrait un code depuis un lien ou un code nu. `null` si la saisie n'est pas un code seul. */
    fun parse(input: String): String? {
        val s = input.trim()
        val rest = when {
            s.startsWith(deepLink, ignoreCase = true) -> s.substring(deepLink.length)
            webPath.containsMatchIn(s) -> s.replaceFirst(webPath, "")
            else -> s
        }
        // On ignore la requête et le fragment ; on ne retient que le code.
        val code = rest.substringBefore('?').substringBefore('#').trim('/')
        return code.takeIf { CODE.matches(it) }
    }

    /**
     * Trouve le premier lien partageable dans un texte libre : position du lien et code extrait.
     */
    fun findFirst(text: String): Pair<Int, String>? =
        embedded.find(text)?.let { it.range.first to it.groupValues[1] }

    /** Vrai si [input] semble être un lien reconnu, même si l'extraction finale échoue. */
    fun isLink(input: String): Boolean {
        val s = input.trim()
        // True for a recognised prefix even when the code after it is invalid.
        return s.startsWith(deepLink, ignoreCase = true) || webPath.containsMatchIn(s)
    }
}
