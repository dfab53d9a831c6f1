package com.allavel.launcher.features.modules.host

import com.allavel.launcher.core.AppServices
import com.allavel.launcher.features.modules.runtime.ModuleHost
import com.allavel.launcher.features.modules.runtime.ModuleRuntime
import com.allavel.launcher.i18n.UiText
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Accès `launch` : lance ou teste le jeu d'une instance pour le compte d'un module.
 *
 * Chaque lancement exige la confirmation de l'utilisateur.
 */
class LaunchAccess(private val services: AppServices, private val host: ModuleHost) {

    val tester = GameTester(services)

    /**
     * Lance / teste. Exige un compte, une instance arrêtée et la confirmation.
     * En mode test, renvoie le résultat du test borné par `timeoutSec` ; sinon le pid du jeu lancé.
     */
    fun launch(
        runtime: ModuleRuntime,
        instanceId: String,
        test: Boolean,
        timeoutSec: Int,
    ): JsonObject {
        // The instance lookup, account check and running check all come before host.confirm, so
        // the user is prompted only after these checks.
        val instance = host.instances.instance(instanceId)
        tester.requireAccount() // compte requis
        host.instances.requireNotRunning(instanceId)

        // Only the test message includes timeoutSec, because only the test run is bounded by it.
        val detail = if (test) {
            UiText.of(HostStrings.testLaunch, runtime.manifest.name, instance.name, timeoutSec)
        } else {
            UiText.of(HostStrings.launch, runtime.manifest.name, instance.name)
        }
        // Nothing is launched or tested until this call returns.
        host.confirm(runtime, "launch", detail)

        return if (test) {
            runtime.token.await { tester.test(instanceId, timeoutSec) }.toJson()
        } else {
            // Unlike test mode, the reply carries the started game's pid.
            val pid = runtime.token.await { tester.launch(instanceId) }
            buildJsonObject {
                put("started", true)
                put("pid", pid)
            }
        }
    }
}
