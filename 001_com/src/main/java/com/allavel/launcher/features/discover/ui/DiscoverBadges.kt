package com.allavel.launcher.features.discover.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.allavel.launcher.content.Candidate
import com.allavel.launcher.content.InstallPlan
import com.allavel.launcher.content.ProjectType
import com.allavel.launcher.content.SkipReason
import com.allavel.launcher.features.discover.DiscoverStrings
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.RemoteImage
import kotlinx.coroutines.CancellationException

/** A small rounded label, optionally with a leading icon. */
@Composable
fun Pill(label: String, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surfaceContainerHighest,
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon?.let { Icon(it, contentDescription = null, modifier = Modifier.size(14.dp)) }
            Text(label, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** A project's icon at [size]; a plain icon for its [type] stands in while there is none. */
@Composable
fun ProjectIcon(iconUrl: String?, size: Dp, type: ProjectType) {
    RemoteImage(
        url = iconUrl,
        modifier = Modifier.size(size),
        fallback = {
            Box(Modifier.size(size), contentAlignment = Alignment.Center) {
                Icon(
                    type.icon(),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(size / 2),
                )
            }
        },
    )
}

fun ProjectType.icon(): ImageVector = when (this) {
    ProjectType.MOD -> Icons.Outlined.Extension
    ProjectType.MODPACK -> Icons.Outlined.Inventory2
    ProjectType.RESOURCE_PACK -> Icons.Outlined.Image
    ProjectType.SHADER -> Icons.Outlined.Brush
    ProjectType.DATA_PACK -> Icons.Outlined.Public
}

/** The release-type badge of a version: "release", "beta" or "alpha". */
@Composable
fun VersionTypeBadge(channel: String) {
    Pill(
        when (channel) {
            "beta" -> DiscoverStrings.beta()
            "alpha" -> DiscoverStrings.alpha()
            else -> DiscoverStrings.release()
        },
    )
}

/**
 * The install plan made by [load], planned again whenever [key] changes: null while it is being
 * planned (or when there is nothing to plan), otherwise the plan or the failure.
 */
@Composable
fun rememberInstallPlan(key: Any?, load: (suspend () -> InstallPlan)?): Result<InstallPlan>? {
    val plan by produceState<Result<InstallPlan>?>(null, key) {
        value = null
        val planner = load ?: return@produceState
        value = try {
            Result.success(planner())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    return plan
}

/** Whether [plan] can be installed: it lacks no dependency, or the user accepted the missing ones. */
fun canInstall(plan: InstallPlan?, allowMissing: Boolean): Boolean =
    plan != null && (plan.missing.isEmpty() || allowMissing)

/** Whether planning skipped the [root] project because that very version is already installed. */
fun rootAlreadyInstalled(plan: InstallPlan, root: Candidate): Boolean =
    plan.skipped.any { it.projectId == root.projectId && it.reason == SkipReason.ALREADY_INSTALLED }
