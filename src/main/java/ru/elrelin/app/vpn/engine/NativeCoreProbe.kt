/*
 * Asks the bundled Xray library for its version through its JSON invoke call, on the IO dispatcher
 * and one call at a time. Any failure, including a library that cannot be loaded, becomes
 * Unavailable.
 */
package ru.elrelin.app.vpn.engine

import android.content.Context
import go.Seq
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import libXray.LibXray

object NativeCoreProbe {
    private val lock = Mutex()

    suspend fun version(context: Context): NativeCoreVersion = withContext(Dispatchers.IO) {
        lock.withLock {
            try {
                Seq.setContext(context.applicationContext)
                NativeVersionResponse.parse(
                    LibXray.invoke("""{"apiVersion":3,"method":"xrayVersion"}"""),
                )
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so that the coroutine still cancels instead of
                // reporting Unavailable.
                throw exception
            } catch (_: LinkageError) {
                NativeCoreVersion.Unavailable
            } catch (_: Exception) {
                NativeCoreVersion.Unavailable
            }
        }
    }
}
