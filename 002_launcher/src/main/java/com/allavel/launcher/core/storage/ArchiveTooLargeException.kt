package com.allavel.launcher.core.storage

import java.io.IOException

/** Unpacking this archive would use more disk space than the caller allows. */
class ArchiveTooLargeException(val maxBytes: Long) :
    IOException("The archive unpacks to more than $maxBytes bytes")
