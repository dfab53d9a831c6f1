package com.allavel.launcher.features.cloud.files

import com.allavel.launcher.features.cloud.ui.showResult

/** Picks files, uploads them and shows the result; an empty selection does nothing. */
suspend fun uploadPicked(services: com.allavel.launcher.core.AppServices, vm: FilesViewModel, uploadTitle: String) {
    val files = pickUploadFiles(uploadTitle)
    if (files.isEmpty()) return
    // Shown only once upload finishes, whatever ActionResult it returns.
    services.notifier.showResult(vm.upload(files))
}
