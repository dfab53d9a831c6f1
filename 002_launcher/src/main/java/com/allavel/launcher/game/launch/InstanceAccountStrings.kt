package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.Tr

/**
 * Strings for [InstanceAccount], owned by the game layer and kept as [Tr] values.
 */
internal object InstanceAccountStrings {
    // Play-time notice when a set override can't be honored (account signed out) and we launch
    // with the selected one instead; tells the user rather than switching silently.
    val fellBack =
        Tr(
            "The account chosen for %s is no longer signed in; launching with the selected account.",
            "La cuenta elegida para %s ya no tiene la sesión iniciada; se inicia con la cuenta seleccionada.",
        )
}
