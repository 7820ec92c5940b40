/*
 * Measures latency for a list of profile ids one at a time by binding to LatencyProbeService,
 * sending it each id and publishing each outcome in results. Each request creates a Lease and a
 * release callback on the main thread. The probe's reply is only stored; the coroutine resumes
 * once the probe's binder dies or disconnects. After every id the monitor unbinds and waits for
 * that death, so no new probe starts while an old one may still run. If the death cannot be
 * confirmed, or close is called, the closed flag ends this and every later measure call.
 */
package ru.elrelin.app.vpn.latency

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

class LatencyMonitor(context: Context) : AutoCloseable {
    private val context = context.applicationContext
    private val mutable = MutableStateFlow<Map<String, LatencyResult>>(emptyMap())
    val results: StateFlow<Map<String, LatencyResult>> = mutable
    private val mutex = Mutex()
    /**
     * Unbinds and cancels the current request; set by request, cleared by cleanup, and touched
     * only on the main thread.
     */
    private var release: (() -> Unit)? = null
    internal val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because close may run on any thread; it is never reset, so once set the monitor
     * stops measuring for good.
     */
    @Volatile private var closed = false

    /**
     * Tracks one probe binding: gone completes when its binder dies or binding fails, and
     * processKnown turns true once linkToDeath succeeded.
     */
    private class Lease {
        val gone = CompletableDeferred<Unit>()
        var processKnown = false
    }

    private var lease: Lease? = null

    /**
     * The mutex keeps calls sequential, so only one lease and one probe exist at a time.
     */
    suspend fun measure(profileIds: List<String>) = mutex.withLock {
        for (id in LatencyProtocol.bounded(profileIds)) {
            currentCoroutineContext().ensureActive()
            if (closed) break
            update(id, LatencyResult(state = LatencyState.Measuring))
            val result = try {
                // Each id gets 11.5 s; a timeout is recorded as Timeout and other failures as
                // Unavailable, while outside cancellation is rethrown.
                withTimeout(11_500) {
                    withContext(Dispatchers.Main.immediate) { request(id) }
                }
            } catch (error: CancellationException) {
                if (error is TimeoutCancellationException) LatencyResult(state = LatencyState.Timeout)
                else throw error
            } catch (_: Exception) {
                LatencyResult(state = LatencyState.Unavailable)
            } finally {
                // Release the probe binding and wait for its process to die; stop measuring if that cannot be confirmed.
                withContext(NonCancellable + Dispatchers.Main.immediate) {
                    val current = lease ?: return@withContext
                    if (current.gone.isCompleted) return@withContext
                    release?.invoke()
                    // Without a death link there is nothing to await, so measuring stops.
                    if (!current.processKnown) { closed = true; return@withContext }
                    if (withTimeoutOrNull(2000) { current.gone.await(); true } != true) closed = true
                }
            }
            update(id, result)
        }
    }

    private fun update(id: String, result: LatencyResult) {
        // Keeps at most 64 ids in insertion order; an id already present keeps its old position.
        // With 64 entries, adding a new id drops the first one.
        mutable.value = (mutable.value + (id to result)).entries.toList().takeLast(64).associate { it.key to it.value }
    }

    private suspend fun request(id: String): LatencyResult = suspendCancellableCoroutine { continuation ->
        val lease = Lease()
        this.lease = lease
        var bound = false
        var cleaned = false
        var last = LatencyResult(state = LatencyState.Timeout)
        lateinit var connection: ServiceConnection
        fun cleanup() {
            if (cleaned) return
            cleaned = true
            if (bound) {
                try {
                    context.unbindService(connection)
                } catch (_: Exception) {
                }
            }
            // Only the current lease may clear release, so a stale cleanup cannot drop a newer
            // request's callback.
            if (this@LatencyMonitor.lease === lease) release = null
        }
        fun complete(result: LatencyResult) {
            cleanup()
            if (continuation.isActive) continuation.resume(result)
        }
        // Accepts only what 2 replies for this id; the result goes into last and the binding is
        // dropped, but the coroutine resumes only on the probe's death or disconnect.
        val receiver = Messenger(Handler(Looper.getMainLooper()) { message ->
            if (message.what == LatencyProtocol.RESULT && message.data.getString("id") == id) {
                last = try {
                    val state = LatencyState.valueOf(message.data.getString("state").orEmpty())
                    // A reply still saying Measuring is not final, so it becomes Unavailable.
                    require(state != LatencyState.Measuring)
                    LatencyResult(
                        if (message.data.containsKey("ms")) message.data.getLong("ms") else null,
                        state,
                    )
                } catch (_: Exception) {
                    LatencyResult(state = LatencyState.Unavailable)
                }
                cleanup()
            }
            true
        })
        val death = object : IBinder.DeathRecipient {
            override fun binderDied() {
                lease.gone.complete(Unit)
                // binderDied runs on a binder thread, so completion is posted to the main thread
                // where the rest of the state lives.
                main.post { complete(last) }
            }
        }
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                // A connection arriving after cleanup or close only unbinds and sends no request.
                if (cleaned || closed) { cleanup(); return }
                try {
                    service.linkToDeath(death, 0)
                    lease.processKnown = true
                    Messenger(service).send(Message.obtain(null, LatencyProtocol.MEASURE).apply {
                        replyTo = receiver
                        data = Bundle().apply { putString("id", id) }
                    })
                } catch (_: Exception) { complete(LatencyResult(state = LatencyState.Unavailable)) }
            }
            override fun onServiceDisconnected(name: ComponentName) { complete(last) }
            override fun onNullBinding(name: ComponentName) { complete(LatencyResult(state = LatencyState.Unavailable)) }
            override fun onBindingDied(name: ComponentName) { complete(last) }
        }
        release = {
            cleanup()
            continuation.cancel()
        }
        // Cancellation handlers may run on any thread, so cleanup is posted to the main thread.
        continuation.invokeOnCancellation { main.post { cleanup() } }
        val intent = Intent(context, LatencyProbeService::class.java)
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        if (!bound) {
            // Nothing was bound, so gone is completed to keep the finally block from waiting.
            lease.gone.complete(Unit)
            complete(LatencyResult(state = LatencyState.Unavailable))
        }
    }

    override fun close() {
        closed = true
        // release is main-thread state, so it is invoked there; it unbinds and cancels any ongoing
        // request.
        main.post { release?.invoke() }
    }
}
