package com.allavel.launcher.features.news

import androidx.compose.runtime.MutableIntState

/**
 * Loads the posts for the news section; once the user has asked to reload,
 * the posts are fetched again instead of reused.
 */

internal suspend fun loadAllavelNewsPosts(
  news: AllavelNews,
  reloadDelegate: MutableIntState,
): List<NewsPost> {
  // Any count above zero forces a fresh fetch; zero lets posts be reused.
  val reload = reloadDelegate.intValue > 0
  return news.posts(reload)
}
