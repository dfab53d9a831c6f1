package com.allavel.launcher.game.launch

import com.allavel.launcher.i18n.UiText
import java.nio.file.Path

// How a test launch ended.
sealed interface TestOutcome {
    /**
     * Every outcome may carry no log, so callers check for null.
     */
    val log: Path?

    // Only reaching the target counts as a pass.
    val passed: Boolean get() = this is Reached

    // The launch reached its target within the allowed time.
    data class Reached(val afterMs: Long, override val log: Path?) : TestOutcome

    // The game crashed; a summary, report and exit code may be attached.
    data class Crashed(val summary: String?, val report: Path?, val exitCode: Int?, override val log: Path?) :
        TestOutcome

    /**
     * Ends without reaching the target, so [passed] is false; afterMs is the elapsed time.
     */
    data class Timeout(val afterMs: Long, override val log: Path?) : TestOutcome

    data class Failed(val error: UiText, override val log: Path?) : TestOutcome
}
