package com.allavel.launcher.features.news

import androidx.compose.runtime.MutableIntState

// Any reload after the first one forces fresh posts instead of cached ones.
private suspend fun loadAllavelNewsSectionPosts(news: AllavelNews, reload: MutableIntState) = news.posts(reload.intValue > 0)
