/*
 * Keeps one composable lambda, created once as a stored value, that shows the search-more text
 * inside a button's row content.
 */
package com.allavel.launcher.features.discover.languages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.allavel.launcher.i18n.invoke

object ComposableSingletonsPackLanguagesUi {
    // Content of the "search more" outlined button.
    val searchMoreLambda: @Composable RowScope.() -> Unit = {
        Text(PackLanguageStrings.searchMore())
    }
}
