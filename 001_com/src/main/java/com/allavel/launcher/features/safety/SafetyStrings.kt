package com.allavel.launcher.features.safety

import com.allavel.launcher.i18n.Tr

/** Button copy of the dialogs that run the licence check before an export. */
object SafetyStrings {
    val exportAction = Tr("Export", "Exportar")
    val cancel = Tr("Cancel", "Cancelar")
}
