/*
 * Lists four CPU architectures and says which are 64-bit.
 */
package com.allavel.launcher.core.platform

/** CPU architecture. */
enum class CpuArch {
    X64, X86, ARM64, ARM32
    ;

    val is64Bit: Boolean get() = this == X64 || this == ARM64
}
