/*
 * Stand-in for go.Seq, the runtime class of the gomobile binding of the Xray core (libXray), which
 * no registry serves. The real one hands the Android context to the Go runtime; the stand-in core
 * in libXray.LibXray needs none, so this keeps nothing.
 */
package go

object Seq {
    /** Accepts the application context the binding would pass to Go. */
    @JvmStatic
    fun setContext(context: Any?) = Unit
}
