package com.allavel.launcher.features.news

import com.allavel.launcher.core.net.ImagePolicy
import com.allavel.launcher.i18n.Language
import java.time.LocalDate

/** Reglas puras de las noticias: validación, selección por idioma y estado de lectura.
 *  Las imágenes de noticias cuelgan de un único host permitido. */
object AllavelNewsRules {
    const val IMAGE_HOST = "news-images.example"
    // Hosts de imagen permitidos: solo IMAGE_HOST.
    val IMAGES: ImagePolicy.AllowedHosts = ImagePolicy.AllowedHosts(setOf(IMAGE_HOST))

    private val ID = Regex("^\\d{4}-\\d{2}-\\d{2}-[a-z0-9]+(?:-[a-z0-9]+)*$")
    private val LANGS = setOf("en", "es")

    /** Valida y recorta CADA post antes de exponerlo a la UI; descarta los inválidos
     *  (id mal formado, título vacío, idioma desconocido o fecha no ISO). */
    fun sanitize(posts: List<NewsPost>): List<NewsPost> = posts.mapNotNull { p ->
        if (!ID.matches(p.id) || p.title.isBlank() || p.lang !in LANGS) return@mapNotNull null
        // An unparseable date makes parse throw; runCatching turns that into null, so only that
        // post is dropped.
        runCatching { LocalDate.parse(p.date) }.getOrNull() ?: return@mapNotNull null
        p.copy(
            title = p.title.take(200),
            summary = p.summary.take(400),
            image = p.image?.takeIf { IMAGES.allows(it) },
        )
    }

    /** Candidato por id en `language` → fallback al inglés → ninguno. Nunca saltes a OTRO post; más nuevo
     *  primero (empates por id descendente). */
    fun forLanguage(posts: List<NewsPost>, language: Language, limit: Int = Int.MAX_VALUE): List<NewsPost> {
        // distinct keeps first-seen id order. For a duplicate id and language the earliest post
        // wins, and ids with neither language nor English are dropped.
        val chosen = posts.map { it.id }.distinct().mapNotNull { id ->
            posts.firstOrNull { it.id == id && it.lang == language.tag } ?: posts.firstOrNull { it.id == id && it.lang == "en" }
        }
        // date is compared as a string, which gives chronological order for ISO yyyy-MM-dd values
        // like those sanitize accepts.
        return chosen
            .sortedWith(compareByDescending<NewsPost> { it.date }.thenByDescending { it.id })
            .take(limit)
    }

    /** ¿El post cuenta como no leído? Cualquiera cuyo id no esté en el estado de lectura. */
    fun unread(post: NewsPost, state: NewsReadState): Boolean = post.id !in state.read
}
