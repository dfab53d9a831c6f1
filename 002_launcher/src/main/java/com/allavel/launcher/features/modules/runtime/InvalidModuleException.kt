/*
 * Exception that keeps its problem text in `problem` and also passes the same text on as the
 * exception message.
 */
package com.allavel.launcher.features.modules.runtime

class InvalidModuleException(val problem: String) : Exception(problem)
