package com.allavel.launcher.features.testlab.matrix

/** Result of one target; only CRASHED and TIMED_OUT count as failed (see [MatrixRow.failed]). */
enum class MatrixVerdict { PASSED, CRASHED, TIMED_OUT, NOT_TESTED, NO_LOADER }
