/*
 * Address family that a probe expects and that a VerifiedIp carries.
 */
package ru.elrelin.app.vpn.diagnostics

enum class IpFamily { V4, V6 }
