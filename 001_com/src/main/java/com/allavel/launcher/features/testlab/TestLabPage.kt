/*
 * Lays out a Test Lab screen as a scrolling column, with the screen header on top and the screen's
 * own content inside one card below it. Callers supply only the title, the instance and the card
 * body.
 */
package com.allavel.launcher.features.testlab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.components.ScreenHeader
import com.allavel.launcher.ui.shell.FeatureContext

/** The page of a Test Lab screen: its header with the instance's name, then one card holding [content]. */
@Composable
fun TestLabPage(context: FeatureContext, title: String, instance: Instance, content: @Composable ColumnScope.() -> Unit) {
    // The whole column scrolls, header included. The padding comes after verticalScroll, so it
    // sits inside the scrolled area. The side margin is 16 dp in compact windows and 28 dp
    // otherwise.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = if (context.windowSize.isCompact) 16.dp else 28.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The instance name is shown under the title, and the header is given the navigator.
        ScreenHeader(title = title, subtitle = instance.name, navigator = context.navigator)
        Card(
            Modifier.fillMaxWidth().widthIn(max = 900.dp),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
        ) {
            // The caller's content becomes this Column's content. It therefore runs in
            // ColumnScope, with 20 dp of padding and 12 dp between children.
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        }
    }
}
