/*
 * Stand-in for libXray.DialerController of the gomobile binding of the Xray core, which no
 * registry serves: the callback the core hands each socket descriptor to before using it.
 */
package libXray

fun interface DialerController {
    /** Answers whether the socket [fd] may be used (protected from the VPN, bound to a network). */
    fun protectFd(fd: Long): Boolean
}
