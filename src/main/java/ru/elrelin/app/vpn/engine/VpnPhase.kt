/*
 * Lifecycle phases; VpnStateTransitions moves CONNECTING or RECONNECTING to
 * TUNNEL_STARTED_UNVERIFIED when the core starts.
 */
package ru.elrelin.app.vpn.engine

enum class VpnPhase {
  DISCONNECTED,
  CONNECTING,
  TUNNEL_STARTED_UNVERIFIED,
  CONNECTED,
  RECONNECTING,
  DISCONNECTING,
  ERROR,
}
