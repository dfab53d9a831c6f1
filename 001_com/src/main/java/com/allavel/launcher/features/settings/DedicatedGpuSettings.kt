package com.allavel.launcher.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.allavel.launcher.core.AppServices
import com.allavel.launcher.core.LocalAppServices
import com.allavel.launcher.core.platform.OsFamily
import com.allavel.launcher.core.settings.BetaFeature
import com.allavel.launcher.game.launch.DedicatedGpu
import com.allavel.launcher.i18n.invoke
import com.allavel.launcher.ui.components.RadioRow
import com.allavel.launcher.ui.components.Switch
import com.allavel.launcher.ui.shell.FeatureContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Dedicated-GPU settings: the global opt-in toggle and the per-instance
// override. Both render nothing on platforms where DedicatedGpu is not
// supported; the per-instance override additionally requires the beta
// toggle [BetaFeature.DEDICATED_GPU].

@Composable
fun DedicatedGpuSetting(context: FeatureContext) {
    val services = context.services
    if (!DedicatedGpu.supported(services.platform.os)) return
    val settings by services.settings.state.collectAsState()
    // Every supported OS other than Windows gets the Linux hint.
    LabeledRow(
        title = GpuStrings.title(),
        description =
            if (services.platform.os == OsFamily.WINDOWS) GpuStrings.windowsHint() else GpuStrings.linuxHint(),
    ) {
        // Turning the switch off also reverts preferences the launcher already set; turning it on
        // only stores the flag.
        Switch(
            checked = settings.preferDedicatedGpu,
            onCheckedChange = { enabled ->
                services.settings.update { it.copy(preferDedicatedGpu = enabled) }
                if (!enabled) releaseGpuPreferences(services)
            },
        )
    }
}

/**
 * Reverts the GPU preferences set by the launcher when the user disables
 * the global toggle. Runs on the IO dispatcher; failures are ignored.
 */
internal fun releaseGpuPreferences(services: AppServices) {
    services.scope.launch(Dispatchers.IO) {
        // Failures are swallowed here, so preferDedicatedGpu stays false even if some preferences
        // could not be reverted.
        runCatching { services.dedicatedGpu.releaseAll() }
    }
}

/**
 * Per-instance GPU override: instance-default / on / off. Rendered only
 * while the beta toggle is enabled and the platform is supported; the
 * instance-default wording reflects the current global opt-in.
 */
@Composable
fun InstanceGpuChoice(value: Boolean?, onChange: (Boolean?) -> Unit) {
    val services = LocalAppServices.current
    if (!rememberBeta(BetaFeature.DEDICATED_GPU)) return
    if (!DedicatedGpu.supported(services.platform.os)) return
    // Collected so the default label updates as soon as the global toggle changes.
    val settings by services.settings.state.collectAsState()
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            GpuStrings.title(),
            style = MaterialTheme.typography.titleSmall,
        )
        // A null value means "follow the global toggle"; the label shows the current global
        // choice, for example default (on) while preferDedicatedGpu is true.
        RadioRow(
            selected = value == null,
            text = GpuStrings.instanceDefault(
                if (settings.preferDedicatedGpu) GpuStrings.on() else GpuStrings.off(),
            ),
            onClick = { onChange(null) },
        )
        // True and false force the setting for this instance regardless of the global toggle.
        RadioRow(selected = value == true, text = GpuStrings.on(), onClick = { onChange(true) })
        RadioRow(selected = value == false, text = GpuStrings.off(), onClick = { onChange(false) })
    }
}
