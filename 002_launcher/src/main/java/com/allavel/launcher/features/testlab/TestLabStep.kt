package com.allavel.launcher.features.testlab

import com.allavel.launcher.game.launch.TestLaunchStatus
import com.allavel.launcher.game.launch.TestLaunchStep
import com.allavel.launcher.game.launch.TestOutcome
import com.allavel.launcher.instances.Instance

/**
 * Étape de test qui lance l'instance avec le lanceur du labo, son compte et le délai prévu
 * pour cette instance.
 */
class TestLabStep internal constructor(private val lab: TestLab) : TestLaunchStep {
  /**
   * The account and timeout are read on every test, so each launch uses the lab's current account
   * and the delay set for that instance.
   */
  override suspend fun test(
    instance: Instance,
    onStatus: (TestLaunchStatus) -> Unit,
  ): TestOutcome = lab.launcher.run(instance.id, lab.account(), lab.timeoutFor(instance), instance.name, onStatus)
}
