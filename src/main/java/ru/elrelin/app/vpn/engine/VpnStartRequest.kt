/*
 * Start request accepting only the "local" profile id, which toString hides.
 */
package ru.elrelin.app.vpn.engine

class VpnStartRequest(val localProfileId: String) {
  init {
    require(localProfileId == "local") { "Unknown local profile" }
  }

  override fun toString(): String = "VpnStartRequest([redacted])"
}
