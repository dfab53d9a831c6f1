/*
 * Invoking this object passes the string v to the view model's schedule setter.
 */
package com.allavel.launcher.features.cloud.server

internal class BackupScheduleAction(private val vm: BackupsViewModel, private val v: String) {
    suspend operator fun invoke() = vm.setSchedule(v)
}
