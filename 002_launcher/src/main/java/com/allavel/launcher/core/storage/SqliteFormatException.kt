package com.allavel.launcher.core.storage

import java.io.IOException

/**
 * A SQLite file is not valid.
 */
class SqliteFormatException(message: String) : IOException(message)
