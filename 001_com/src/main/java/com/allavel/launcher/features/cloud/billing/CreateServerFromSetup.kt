package com.allavel.launcher.features.cloud.billing

import androidx.compose.runtime.MutableState

import com.allavel.launcher.features.cloud.api.Egg
import com.allavel.launcher.features.cloud.api.StockRegion
import com.allavel.launcher.features.cloud.server.CloudServerDestination
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.showResult
import com.allavel.launcher.ui.shell.FeatureContext

/**
 * Creates a server from the setup state (selected [e] + chosen mode/plan/region/name). Only closes the
 * sheet and opens the new server on success; otherwise the sheet stays open and the result is shown.
 */
@Suppress("LongParameterList")
internal suspend fun createServerFromSetup(
  vm: OrderViewModel,
  e: Egg,
  kind: SetupKind,
  context: FeatureContext,
  onDismiss: () -> Unit,
  nameState: MutableState<String>,
  regionState: MutableState<StockRegion?>,
  subState: MutableState<String>,
  busyState: MutableState<Boolean>,
) {
  // A blank add-on slug is sent as null; plan and flex stay null unless kind matches.
  val res = vm.create(
    name = nameState.value,
    egg = e,
    region = regionState.value?.code,
    slot = (kind as? SetupKind.Slot)?.plan,
    flex = (kind as? SetupKind.Flex)?.let { Triple(it.ramMb, it.cpuPercent, it.storageMb) },
    subdomain = subState.value.takeIf { x -> x.isNotBlank() },
  )
  // Busy is cleared before the result is checked, so the form re-enables on failure too.
  busyState.value = false
  showResult(context.services.notifier, res)
  // Only a confirmed creation closes the sheet and opens the new server.
  val created = vm.created.value
  // Done alone does not navigate; the created server must also be set on vm.
  if (res is ActionResult.Done && created != null) {
    onDismiss()
    context.navigator.push(CloudServerDestination.of(created))
  }
}
