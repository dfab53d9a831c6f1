package com.allavel.launcher.features.modpacks.export

import com.allavel.launcher.instances.InstanceManager
import java.nio.file.Path

/**
 * Путь к папке инстанса по его имени: адаптер над [InstanceManager.gameDir].
 */
internal class InstanceGameDirResolver(
    private val manager: InstanceManager,
) : (String) -> Path {
    /**
     * Lets the manager's lookup be passed wherever a String-to-Path function is expected.
     */
    override fun invoke(instanceName: String): Path = manager.gameDir(instanceName)
}
