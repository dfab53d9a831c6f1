package com.allavel.launcher.features.servers.join

import com.allavel.launcher.features.servers.protocol.ServerAddress
import com.allavel.launcher.game.launch.QuickPlay
import com.allavel.launcher.instances.Instance
import com.allavel.launcher.ui.shell.ShellController

/** Launches [instance] with Quick Play set to join the server at [address]. */
internal fun playServer(shell: ShellController, instance: Instance, address: ServerAddress) {
    // The instance is launched by id, and host and port go to Quick Play as separate values.
    shell.play(instance.id, quickPlay = QuickPlay.Multiplayer(address.host, address.port))
}
