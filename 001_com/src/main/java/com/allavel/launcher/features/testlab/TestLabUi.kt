package com.allavel.launcher.features.testlab

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.platform.DesktopIntegration
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.i18n.LocalLanguage
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.i18n.text
import com.allavel.launcher.ui.components.Formatters

/** The headline of a test result: an icon and one line, in the error colour when [failed]. */
@Composable
fun ResultHeader(icon: ImageVector, text: String, failed: Boolean) {
    val color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(22.dp))
        Text(text, style = MaterialTheme.typography.titleMedium, color = color)
    }
}

/** What went wrong in a failed test launch, in one paragraph; nothing for a passed or missing one. */
@Composable
fun OutcomeDetails(outcome: TestOutcome?) {
    val language = LocalLanguage.current
    val line = when (outcome) {
        is TestOutcome.Crashed -> outcome.summary?.takeIf { it.isNotBlank() } ?: TestLabStrings.crashedNoSummary()
        is TestOutcome.Timeout -> TestLabStrings.timedOut(Formatters.playtime(outcome.afterMs / 1000, language))
        is TestOutcome.Failed -> outcome.error.text()
        is TestOutcome.Reached, null -> return
    }
    Text(line, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** Buttons that open the test's crash report and log, where the outcome has them. */
@Composable
fun OutcomeFiles(outcome: TestOutcome?) {
    val report = (outcome as? TestOutcome.Crashed)?.report
    report?.let { path ->
        TextButton(onClick = { DesktopIntegration.openFolder(path.parent) }) { Text(TestLabStrings.openCrashReport()) }
    }
    outcome?.log?.let { path ->
        TextButton(onClick = { DesktopIntegration.openFolder(path.parent) }) { Text(TestLabStrings.openLog()) }
    }
}
