/*
 * Probe outcomes; the service itself only reports Available, Unavailable or Timeout.
 */
package ru.elrelin.app.vpn.latency

enum class LatencyState { Measuring, Available, Unavailable, Timeout }
