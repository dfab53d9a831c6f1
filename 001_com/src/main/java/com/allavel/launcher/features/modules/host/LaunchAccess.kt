package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modules.runtime.ModuleHost
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Launches an instance on behalf of a module once the user confirms; plain and test launches both go
 * through [tester].
 */
internal class LaunchAccess(
    private val services: AppServices,
    private val host: ModuleHost,
) {
    val tester: GameTester = GameTester(services)

    fun launch(runtime: ModuleRuntime, instanceId: String, test: Boolean, timeoutSec: Int): JsonObject {
        val instance = host.instances.instance(instanceId)
        // These checks come before the confirmation prompt, so a launch lacking an account or
        // targeting a running instance is rejected without asking the user.
        tester.requireAccount()
        host.instances.requireNotRunning(instanceId)
        // Test launches name the timeout in the prompt, so the user sees how long the run may
        // last.
        val summary = if (test) UiText.of(HostStrings.testLaunch, runtime.manifest.name, instance.name, timeoutSec)
        else UiText.of(HostStrings.launch, runtime.manifest.name, instance.name)
        host.confirm(runtime, "launch", summary)
        return if (test) {
            val report = runtime.token.await { tester.test(instanceId, timeoutSec) }
            report.toJson()
        } else {
            val pid = runtime.token.await { tester.launch(instanceId) }
            // A plain launch reports only that it started and its pid.
            buildJsonObject {
                put("started", true)
                put("pid", pid)
            }
        }
    }
}
