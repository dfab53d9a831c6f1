package com.allavel.launcher.i18n

/** Carries display text for exceptions the UI renders to the user; the message is its English text.
 *  Other throwables get a best-effort [toUiText]. */
open class UserFacingException(val uiText: UiText, cause: Throwable? = null) :
  Exception(uiText.resolve(Language.EN), cause)
