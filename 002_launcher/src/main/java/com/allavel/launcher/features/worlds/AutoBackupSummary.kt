package com.allavel.launcher.features.worlds

/**
 * What one automatic-backup run did.
 *
 * @property backedUp worlds that got a new backup this time.
 * @property unchanged worlds left alone because they had not changed since their last backup.
 * @property inUse worlds skipped because a game had them open.
 * @property pruned automatic backups removed in this run.
 */
data class AutoBackupSummary(
    val backedUp: List<String>,
    val unchanged: Int,
    val inUse: List<String>,
    val pruned: Int,
) {
    /**
     * Before a launch, NONE gives no warning and logs all counts as zero.
     */
    companion object {
        /** A run that did nothing. */
        val NONE = AutoBackupSummary(backedUp = emptyList(), unchanged = 0, inUse = emptyList(), pruned = 0)
    }
}
