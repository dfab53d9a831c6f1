package com.allavel.launcher.ui.shell

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.allavel.launcher.R
import com.allavel.launcher.features.inbox.InboxBell
import com.allavel.launcher.ui.icons.AllavelIcons

@Composable
private fun CompactTopBar(context: FeatureContext) {
    Row(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // No content description, since the title text beside it already names the app.
        Image(imageVector = AllavelIcons.logo, contentDescription = null,
            modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(10.dp))
        // The weight takes the leftover width, pushing the bell and account area to the end of the
        // row.
        Text("Allavel", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        InboxBell(context)
        AccountArea(context, compact = true)
    }
}

// Bottom bar with overflow: when more than 5 destinations are shown, MAIN items keep the first
// slots and the rest collapse behind a "More" item.
@Composable
private fun BottomBar(context: FeatureContext) {
    val navigator = context.navigator
    // sortedBy is stable, so MAIN items come first in their given order, then the rest in theirs;
    // this decides which ones keep a slot.
    val ordered = shownFeatures(context).sortedBy { if (it.placement == NavPlacement.MAIN) 0 else 1 }
    // Past five, only four fit so the More item can take the fifth slot: 7 features give 4 items
    // plus More, with 3 in overflow, while exactly 5 show without More.
    val visible = if (ordered.size <= 5) ordered else ordered.take(4)
    val overflow = ordered - visible.toSet()
    val moreOpen = remember { mutableStateOf(false) }
    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainerLow) {
        visible.forEach { feature ->
            NavigationBarItem(
                selected = false, onClick = { navigator.navigate(feature.route) },
                icon = { Icon(feature.icon, contentDescription = feature.label) },
                label = { Text(feature.label) },
            )
        }
        // Non-empty only when more than five features are shown.
        if (overflow.isNotEmpty()) {
            NavigationBarItem(selected = false, onClick = { moreOpen.value = true },
                icon = { Icon(AllavelIcons.more, contentDescription = stringResource(R.string.more)) },
                label = { Text(stringResource(R.string.more)) })
        }
    }
}
