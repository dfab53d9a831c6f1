package com.allavel.launcher.features.news

import androidx.compose.runtime.MutableIntState

/**
 * Loads the posts behind the single-post screen; once the user has asked to
 * reload, the posts are fetched again instead of reused.
 */

internal suspend fun loadNewsPostScreenPosts(
  news: AllavelNews,
  reloadDelegate: MutableIntState,
): List<NewsPost> {
  // Only a positive reload count refetches; zero or a negative count reuses posts.
  val reload = reloadDelegate.intValue > 0
  return news.posts(reload)
}
