package com.allavel.launcher.features.aiassist.translate

import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * Bouclier Markdown : [shield] remplace chaque élément sensible par un jeton
 * opaque `⟦n⟧`, pour que le modèle de traduction ne voie que de la prose nue.
 * [restore] aplatit le balisage ajouté par le modèle, puis remet le contenu
 * original de chaque jeton reconnu : un jeton qui marquait une destination
 * (l'URL `(...)` d'un lien) ne ressort que placé entre `](` et `)` ; les autres
 * jetons ressortent seulement hors d'une destination.
 *
 * Ordre de cache : fenced → commentaires HTML → images → code inline →
 * balises HTML → définitions de lien de référence → destinations d'inline-link →
 * URL nues → e-mails.
 */
internal object MarkdownShield {

    /** @param tokens contenu original de chaque jeton, dans l'ordre de création.
     *  @param targets indices des jetons qui marquaient une DESTINATION (`(...)` d'un lien). */
    data class Shielded(
        val text: String,
        val tokens: List<String>,
        val targets: Set<Int> = emptySet(),
    )

    // Un bloc clôturé (``` ou ~~~) entier ; réf. arrière : la fermeture répète le
    // marqueur d'ouverture du groupe 1.
    private val fenced = Regex("""(?ms)^[ \t]*(```|~~~).*?^[ \t]*\1[ \t]*$""")

    // Commentaires HTML, y compris multi-lignes.
    private val comment = Regex("""(?s)<!--.*?-->""")

    // Images `![alt](u)` : cachées intégralement.
    private val image = Regex("""!\[[^\]\n]*\]\([^)\n]*\)""")

    // Code inline : ce qui est ENTRE backticks reste intact.
    private val inlineCode = Regex("`[^`\\n]+`")

    // Balises HTML (ouvrantes, fermantes, auto-fermantes) et autolinks `<url>`.
    private val htmlTag = Regex("""</?[A-Za-z][^<>]*>|<https?://[^<>\s]+>""")

    // Définition de lien de référence en tête de ligne (`[id]: url`).
    private val refDefinition = Regex("""(?m)^[ \t]{0,3}\[[^\]\n]+\]:[ \t]*\S+.*$""")

    // Destination d'un inline-link `[texte](URL)` : seule la destination (groupe 1)
    // devient un jeton-destination, le `[texte]` reste en clair (c'est de la prose).
    private val linkTarget = Regex("""\]\(([^)\n]*)\)""")

    // URL nue (http(s) ou www.).
    private val bareUrl = Regex("""(?i)\b(?:https?://|www\.)[^\s<>()\[\]]+""")

    // E-mail : une adresse = une destination, hors prose.
    private val email = Regex("""[A-Za-z0-9._%+\-]+@[A-Za-z0-9\-]+(?:\.[A-Za-z0-9\-]+)*\.[A-Za-z]{2,}""")

    // Jeton `⟦n⟧`, espaces tolérés autour du numéro.
    private val tokenRe = Regex("""⟦\s*(\d{1,5})\s*⟧""")

    // Balisage que le modèle peut ajouter malgré la consigne : images et liens
    // aplatis AVANT restauration des jetons (un `![x](⟦1⟧)` sinon survivrait comme
    // image cassée), définitions de liens supprimées, liens VIDES, schémas dangereux.
    // Le texte d'ancre est gardé partout.
    private val aiImage = Regex("""!\[([^\]]*)\]\([^)]*\)""")
    /**
     * The lookahead spares a link whose destination is exactly one token, so step (2) can put the
     * original URL back.
     */
    private val aiLink = Regex("""\[([^\]]*)\]\((?!\s*⟦\d{1,5}⟧\s*\))[^)]*\)""")
    private val aiRefDefinition = Regex("""(?m)^[ \t]{0,3}\[[^\]\n]+\]:.*$""")
    private val emptyLink = Regex("""\[([^\]]*)\]\(\s*\)""")
    private val aiScheme = Regex("""(?i)\b(?:javascript|data|vbscript|file|mailto):\S*""")

    fun shield(source: String): Shielded {
        val tokens = ArrayList<String>()
        val targets = HashSet<Int>()
        /**
         * Normalized so the "\n" exclusions and the later blank-line split see a single line
         * terminator.
         */
        var t = source.replace("\r\n", "\n")

        fun hide(text: String, re: Regex, keep: (MatchResult) -> String = { tokenFor(tokens, it.value) }): String =
            re.replace(text) { keep(it) }

        /**
         * Order matters. Fences come first so their inner code stays one token, and images come
         * before link destinations so an image's "](" is not split off.
         */
        t = hide(t, fenced)
        t = hide(t, comment)
        t = hide(t, image)
        t = hide(t, inlineCode)
        t = hide(t, htmlTag)
        t = hide(t, refDefinition)
        /**
         * Records the index before tokenFor adds the entry, since the new token's index equals the
         * current list size.
         */
        t = hide(t, linkTarget) { m ->
            targets.add(tokens.size)
            "](${tokenFor(tokens, m.groupValues[1])})"
        }
        t = hide(t, bareUrl)
        t = hide(t, email)
        return Shielded(t, tokens, targets)
    }

    private fun tokenFor(tokens: MutableList<String>, original: String): String {
        tokens.add(original)
        return "⟦${tokens.size - 1}⟧"
    }

    /**
     * Remplace les `⟦n⟧` de [translated] par leur contenu original.
     * Un jeton-destination (lien) ne ressort que s'il apparaît entre `](` et `)`
     * dans la traduction, et un autre jeton seulement hors de cette position ;
     * chaque jeton ne ressort qu'UNE fois. Les jetons non reconnus sont supprimés.
     *
     * @return texte déjetonné + nombre de jetons non restaurés.
     */
    fun restore(translated: String, shielded: Shielded): Pair<String, Int> =
        restore(translated, shielded.tokens, shielded.targets)

    fun restore(
        translated: String,
        tokens: List<String>,
        targets: Set<Int> = emptySet(),
    ): Pair<String, Int> {
        var t = translated
        // (1) Balisage inventé → forme prose.
        t = aiRefDefinition.replace(t, "")
        // Runs before token restore, so only markup the model wrote is flattened; original images,
        // tags and URLs are still hidden inside tokens.
        t = aiImage.replace(t) { it.groupValues[1] }
        t = aiLink.replace(t) { it.groupValues[1] }
        t = htmlTag.replace(t, "")
        t = bareUrl.replace(t, "")
        t = aiScheme.replace(t, "")

        // (2) Déjetonnage.
        val seen = HashSet<Int>()
        val source = t
        // Positions are checked against the text before any token is restored. Example: tokens
        // ["a","b"], targets {1}: "](⟦1⟧)" gives "b", a bare "⟦1⟧" gives "", and a repeated "⟦0⟧"
        // gives "a" only once.
        t = tokenRe.replace(source) { m ->
            val i = m.groupValues[1].toIntOrNull()
            val before = source.substring(0, m.range.first).trimEnd()
            val after = source.substring(m.range.last + 1).trimStart()
            // Le jeton est en position de destination s'il est entouré de « ]( » … « ) »,
            // espaces tolérés.
            val inTarget = before.endsWith("](") && after.startsWith(")")
            // A destination token must stay in destination position, and any other token must stay
            // outside it.
            val ok = i != null && i in tokens.indices && i !in seen &&
                inTarget == (i in targets)
            if (ok) { seen.add(i!!); tokens[i] } else ""
        }
        // (3) Lien VIDE `[texte]()` → le texte d'ancre seul.
        t = emptyLink.replace(t) { it.groupValues[1] }
        // Number of tokens that never came back. Example: 3 tokens, 2 restored, result 1.
        return t to (tokens.size - seen.size)
    }

    // -- Découpage ---------------------------------------------------------------

    /**
     * Découpage par paragraphe, puis expansion en LIGNES pour un paragraphe encore
     * trop long, puis fusion jusqu'à [maxChars]. Une ligne encore trop longue est
     * coupée net par [chunked] en dernier recours.
     */
    fun chunks(text: String, maxChars: Int): List<String> {
        val out = ArrayList<String>()
        val current = StringBuilder()

        fun flush() {
            if (current.isNotEmpty()) {
                out.add(current.toString())
                current.setLength(0)
            }
        }

        fun pieces(block: String): List<String> = when {
            // Empty text yields an empty list. A maxChars of zero or less makes chunked throw on
            // any non-empty line.
            block.length <= maxChars -> listOf(block)
            // Recursion sends over-long lines to chunked, then repacks the lines joined by "\n".
            block.contains('\n') -> pack(block.split('\n').flatMap(::pieces), maxChars, "\n")
            else -> block.chunked(maxChars)
        }

        for (paragraph in text.split("\n\n")) {
            for (piece in pieces(paragraph)) {
                // The 2 is the "\n\n" separator that will be added before the piece.
                if (current.isNotEmpty() && current.length + 2 + piece.length > maxChars) {
                    flush()
                }
                if (current.isNotEmpty()) current.append("\n\n")
                current.append(piece)
            }
        }
        flush()
        return out
    }

    private fun pack(parts: List<String>, max: Int, sep: String): List<String> {
        val out = ArrayList<String>()
        val sb = StringBuilder()
        for (p in parts) {
            if (sb.isNotEmpty() && sb.length + sep.length + p.length > max) {
                out.add(sb.toString())
                sb.setLength(0)
            }
            if (sb.isNotEmpty()) sb.append(sep)
            sb.append(p)
        }
        if (sb.isNotEmpty()) out.add(sb.toString())
        return out
    }
}
