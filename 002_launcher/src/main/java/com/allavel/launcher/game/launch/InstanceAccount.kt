package com.allavel.launcher.game.launch

import com.allavel.launcher.instances.Instance

/**
 * Resolution of an instance's designated launch account, so one instance can be played with a
 * chosen Microsoft account while the app keeps its selected account everywhere else. The override
 * applies only to Microsoft accounts and only while [resolve]'s `enabled` switch is on; otherwise
 * the requested account always wins.
 */
internal object InstanceAccount {
    /**
     * The account actually used to launch.
     *
     * @param account what to launch with.
     * @param fellBack true when the instance designates an account that is no longer signed in,
     *   so we must tell the user we fell back to the selected one rather than switching silently.
     */
    data class Choice(val account: LaunchAccount, val fellBack: Boolean = false)

    /**
     * Resolve the account to launch with.
     *
     * @param instance the instance about to launch.
     * @param requested the account currently selected (the active profile), never null.
     * @param signedIn the set of Microsoft account ids currently stored on this device.
     * @param enabled the override switch; false means the requested account is always used.
     * @return the account to use, flagging a fallback when the override can't be honored.
     */
    fun resolve(instance: Instance, requested: LaunchAccount, signedIn: Set<String>, enabled: Boolean): Choice {
        val id = instance.launchAccountId
        /**
         * Only a Microsoft request can be overridden, so offline and test accounts always launch
         * as requested. With no designated account or the switch off, no fallback is flagged. If
         * the designated id equals the requested one, this still returns Microsoft(id) with no
         * fallback.
         */
        if (!enabled || id == null || requested !is LaunchAccount.Microsoft) return Choice(requested)
        // Honor the override only if that account is still signed in; otherwise use the selected
        // one and flag it so the UI tells the user rather than switching silently.
        return if (id in signedIn) Choice(LaunchAccount.Microsoft(id))
        else Choice(requested, fellBack = true)
    }
}
