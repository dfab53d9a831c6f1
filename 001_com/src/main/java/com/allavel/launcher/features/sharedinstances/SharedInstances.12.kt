package com.allavel.launcher.features.sharedinstances

import com.allavel.launcher.auth.allavel.AllavelApiException
import com.allavel.launcher.i18n.UiText
import com.allavel.launcher.i18n.UserFacingException
import com.allavel.launcher.instances.InstanceManager
import org.slf4j.Logger

// This file shows part of the SharedInstances class: rating, play reporting, leaving,
// link lookup and manifest checking. The members it uses from the rest of the class are:
//   fun link(instanceId: String): SharedLink?
//   fun forget(instanceId: String)
class SharedInstances internal constructor(
    private val client: SharedInstancesClient,
    private val auth: SharedAuth,
    private val instances: InstanceManager,
    internal val files: SharedFiles,
    private val log: Logger,
) {
    suspend fun rate(instanceId: String, stars: Int?) {
        // Only members may rate. A null stars is passed through unchanged.
        val link = requireLink(instanceId, SharedRole.MEMBER)
        auth.authorized { userId -> client.setRating(userId, link.code, stars) }
    }

    /** Play accounting: reports a launch of a member's instance for its current version.
     *  Best-effort: skipped without an account, and a failed report is only logged. */
    suspend fun reportPlay(instanceId: String, crashed: Boolean) {
        // Only a member link that has not ended reports plays. Any other link returns silently
        // without error.
        val link = link(instanceId)?.takeIf {
            it.role == SharedRole.MEMBER && it.ended == null
        } ?: return

        // Without a current version there is nothing to attribute the play to.
        val version = link.current?.version ?: return
        // Checked before authorized, so a signed-out user is skipped instead of going through
        // authorization.
        if (auth.userId == null) return

        runCatching {
            auth.authorized { userId -> client.reportPlay(userId, link.code, version, crashed) }
        }.onFailure { log.debug("Play report for {} failed: {}", link.code, it.toString()) }
    }

    suspend fun leave(instanceId: String) {
        val link = requireLink(instanceId, SharedRole.MEMBER)
        try {
            auth.authorized { userId -> client.leave(userId, link.code) }
        } catch (e: AllavelApiException) {
            // Already gone server-side: the local detach is all that matters.
            if (e.status != 404 && e.status != 410) throw e
        }
        // Runs only after the server accepted the leave or answered 404/410. Any other failure
        // propagates and keeps the local link.
        forget(instanceId)
    }

    // --- helpers ------------------------------------------------------------------------

    /** The link of `instanceId`, optionally required to have `role`. */
    private fun requireLink(instanceId: String, role: SharedRole? = null): SharedLink {
        val link = link(instanceId)
            ?: throw UserFacingException(UiText.of(SharedInstancesStrings.notShared))
        // A wrong role gets the same message as no link at all.
        if (role != null && link.role != role) {
            throw UserFacingException(UiText.of(SharedInstancesStrings.notShared))
        }
        return link
    }

    /** Rejects a manifest that breaks the sharing rules, naming the first few problems. */
    private fun checkManifest(m: SharedManifest) {
        val problems = SharedRules.problems(m, files.urlAllowed)
        if (problems.isNotEmpty()) {
            // Only the first three problems are shown, joined with "; ". With five problems, two
            // are left out.
            throw UserFacingException(
                UiText.of(SharedInstancesStrings.badManifest, problems.take(3).joinToString("; "))
            )
        }
    }

    companion object
}
