package com.allavel.launcher.i18n

/**
 * Deferred localized text: a value that isn't frozen in the language that was active
 * when it was produced. Needed wherever the producing code runs outside a Composable
 * yet the language choice must apply at render.
 */
sealed interface UiText {
    fun resolve(language: Language): String

    data class Res(val tr: Tr, val args: List<Any> = emptyList()) : UiText {
        override fun resolve(language: Language): String = tr.resolve(language, *args.toTypedArray())
    }
    data class Raw(val text: String) : UiText {
        override fun resolve(language: Language): String = text
    }
    data class Joined(val parts: List<UiText>) : UiText {
        override fun resolve(language: Language): String =
            parts.joinToString(separator = "") { it.resolve(language) }
    }

    /**
     * Chaining nests: (a + b) + c is Joined([Joined([a, b]), c]). It renders the same as a flat
     * list.
     */
    operator fun plus(other: UiText): UiText = Joined(listOf(this, other))

    companion object {
        // The varargs are copied into a List so Res compares by content, as a data class should.
        fun of(tr: Tr, vararg args: Any): UiText = Res(tr, args.toList())
    }
}
