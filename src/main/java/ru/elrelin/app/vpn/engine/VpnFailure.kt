/*
 * Failure reasons carried in VpnStatus.failure; VpnStateTransitions sets START_FAILED and
 * NATIVE_UNAVAILABLE with the ERROR phase.
 */
package ru.elrelin.app.vpn.engine

enum class VpnFailure {
  PERMISSION_REQUIRED,
  NO_PROFILE,
  INVALID_PROFILE,
  NO_UNDERLYING_NETWORK,
  NATIVE_UNAVAILABLE,
  SOCKET_PROTECTION_FAILED,
  TUN_FAILED,
  START_FAILED,
  CONNECTIVITY_NOT_VERIFIED,
  STOP_FAILED,
  PERMISSION_REVOKED,
}
