/*
 * Holds one server's settings state and runs its mutating actions against ServerControl and, when
 * present, LifecycleApi. Each panel is a Loader that runs its suspend fetch in the given scope.
 * Actions are suspend functions wrapped in action or actionWithApiMessage, which turn each call
 * into an ActionResult. A password reset also reloads the SFTP panel, and the new password stays
 * in a flow until dismissed.
 */
package com.allavel.launcher.features.cloud.server

import com.allavel.launcher.features.cloud.CloudManageStrings
import com.allavel.launcher.features.cloud.api.LifecycleApi
import com.allavel.launcher.features.cloud.api.MigrationNode
import com.allavel.launcher.features.cloud.api.MigrationOptions
import com.allavel.launcher.features.cloud.api.PendingChanges
import com.allavel.launcher.features.cloud.api.ServerControl
import com.allavel.launcher.features.cloud.api.ServerRef
import com.allavel.launcher.features.cloud.api.SftpDetails
import com.allavel.launcher.features.cloud.ui.ActionResult
import com.allavel.launcher.features.cloud.ui.Loader
import com.allavel.launcher.features.cloud.ui.action
import com.allavel.launcher.features.cloud.ui.actionWithApiMessage
import com.allavel.launcher.i18n.UiText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Per-server Settings state — SFTP, copy-server migration targets,
 * the pending-migration + install log panels, and the mutative actions
 * (rename / migrate / reinstall / reset SFTP password / delete). The
 * SFTP password is held in memory in [newPassword].
 */
class SettingsViewModel(
    private val servers: ServerControl,
    private val lifecycle: LifecycleApi?,
    private val server: ServerRef,
    scope: CoroutineScope,
) {
    /** Degraded mode — no lifecycle API is available. */
    val panelOnly: Boolean = lifecycle == null

    val sftp: Loader<SftpDetails> =
        Loader(scope) { servers.sftp(server.apiId) }

    /**
     * Uses lifecycle!!, so loading it while panelOnly is true throws NullPointerException; the
     * same holds for migration, installLog and migrate.
     */
    val pending: Loader<PendingChanges> =
        Loader(scope) { lifecycle!!.pendingChanges(server.apiId) }

    val migration: Loader<MigrationOptions> =
        Loader(scope) { lifecycle!!.migrationOptions(server.apiId) }

    /**
     * Keyed by server.numeric, unlike the other calls, which use server.apiId.
     */
    val installLog: Loader<List<String>> =
        Loader(scope) { lifecycle!!.installLog(server.numeric) }

    private val _newPassword = MutableStateFlow<String?>(null)

    /** A just-reset SFTP password, held in memory until dismissed. */
    val newPassword: StateFlow<String?> = _newPassword.asStateFlow()

    suspend fun resetPassword(): ActionResult {
        // The password is stored only if the reset call returns without throwing.
        val result = action {
            _newPassword.value = servers.resetSftpPassword(server.apiId)
        }
        // Reloads the SFTP details whether or not the reset succeeded, so the panel reflects the
        // server's current state.
        sftp.load()
        return result
    }

    fun dismissPassword() {
        _newPassword.value = null
    }

    suspend fun rename(name: String, description: String): ActionResult =
        action(
            UiText.of(CloudManageStrings.saved),
        ) {
            // A blank name fails here, before any server request is sent.
            require(name.isNotBlank())
            servers.rename(server.apiId, name, description)
        }

    suspend fun migrate(node: MigrationNode): ActionResult =
        actionWithApiMessage {
            lifecycle!!.migrate(server.apiId, node.uuid)
        }

    suspend fun reinstall(): ActionResult =
        actionWithApiMessage {
            servers.reinstall(server.apiId)
        }

    /**
     * The success message carries the given name, since the server is gone afterwards.
     */
    suspend fun delete(name: String): ActionResult =
        action(
            UiText.of(CloudManageStrings.deleted, name),
        ) { servers.delete(server.apiId) }

}
