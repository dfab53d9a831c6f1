/*
 * Deletes the backup held by a DeleteBackup dialog from the instance through the worlds module.
 */
package com.allavel.launcher.features.worlds

import com.allavel.launcher.instances.Instance

internal suspend fun DeleteBackupAction(
    module: WorldsModule,
    instance: Instance,
    dialog: WorldDialog,
) {
    module.deleteBackup(instance, (dialog as WorldDialog.DeleteBackup).backup)
}
