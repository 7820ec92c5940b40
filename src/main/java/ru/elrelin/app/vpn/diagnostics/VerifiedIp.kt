/*
 * A checked address and its family; toString keeps the address out of printed output.
 */
package ru.elrelin.app.vpn.diagnostics

class VerifiedIp(
    val address: String,
    val family: IpFamily,
) {
    override fun toString(): String = "VerifiedIp([redacted])"
}
