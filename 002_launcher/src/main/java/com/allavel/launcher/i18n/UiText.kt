package com.allavel.launcher.i18n

/**
 * Display text that is resolved against a [Language] only when rendered. [Res] resolves from its
 * [Tr]; [Raw] is a pure pass-through; [Joined] concatenates its parts.
 */
sealed interface UiText {
  fun resolve(language: Language): String

  data class Res(val tr: Tr, val args: List<Any> = emptyList()) : UiText {
    override fun resolve(language: Language) = tr.resolve(language, *args.toTypedArray())
  }
  data class Raw(val text: String) : UiText { override fun resolve(language: Language) = text }
  data class Joined(val parts: List<UiText>) : UiText {
    override fun resolve(language: Language) = parts.joinToString("") { it.resolve(language) }
  }

  companion object {
    /**
     * Arguments become a List so data-class equality compares them by content, unlike an array.
     */
    fun of(tr: Tr, vararg args: Any): UiText = Res(tr, args.toList())
  }
  /**
   * Always nests: a + b + c becomes Joined([Joined([a, b]), c]), which renders the same text.
   */
  operator fun plus(other: UiText): UiText = Joined(listOf(this, other))
}
