/*
 * Either a checked core version string, or Unavailable when no version could be read.
 */
package ru.elrelin.app.vpn.engine

sealed class NativeCoreVersion {
    class Available(val version: String) : NativeCoreVersion()
    object Unavailable : NativeCoreVersion()
}
