/*
 * Keeps one app-wide link to DeshiVpnService, sending it start, stop and server-switch intents and
 * mirroring its reported state in a StateFlow. The suspend commands share one Mutex, so only one
 * runs at a time. Binding registers a main-thread Messenger with the service, and each valid
 * status message then replaces the flow value. When the binding is lost, the current status is
 * passed through VpnStateTransitions.remoteProcessDied.
 */
package ru.elrelin.app.vpn.engine

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.elrelin.app.vpn.service.DeshiVpnService

class AndroidVpnEngine private constructor(context: Context) : VpnEngine {
    /**
     * Only the application context is kept, so the singleton never holds on to an Activity passed
     * to get.
     */
    private val app = context.applicationContext
    private val mutable = MutableStateFlow(VpnStatus())
    override val status: StateFlow<VpnStatus> = mutable.asStateFlow()
    private val lock = Mutex()
    /**
     * True only while a bindService call has succeeded and no disconnect has been seen since; it
     * stops observeExisting from binding twice and guards unbindService in disconnected.
     */
    private var bound = false

    private val callback = Messenger(Handler(Looper.getMainLooper()) { m ->
        // 2: status update sent by the service
        if (m.what == VpnProtocol.STATUS) {
            // An unknown or missing phase name gives null, and then the whole message is dropped
            // at the phase check below.
            val phase = VpnPhase.entries.firstOrNull { it.name == m.data.getString("phase") }
            val failure = VpnFailure.entries.firstOrNull { it.name == m.data.getString("failure") }
            // The start time uses the elapsedRealtime clock; a missing key, 0, or a value later
            // than now becomes null.
            val startedAt = m.data.takeIf { it.containsKey("started_at_elapsed") }
                ?.getLong("started_at_elapsed")
                ?.takeIf { it in 1L..SystemClock.elapsedRealtime() }
            val statistics = m.data.getBundle("traffic")?.let { bundle ->
                val rx = bundle.getLong("rx", -1)
                val tx = bundle.getLong("tx", -1)
                val sampleAt = bundle.getLong("sample_at", -1)
                // The -1 defaults mark missing keys, so statistics are dropped if either count is
                // missing or negative, or if the sample time lies in the future.
                if (rx >= 0 && tx >= 0 && sampleAt in 0..SystemClock.elapsedRealtime()) {
                    VpnStatistics(
                        rx,
                        tx,
                        sampleAt,
                        bundle.takeIf { it.containsKey("rx_rate") }?.getDouble("rx_rate")?.takeIf {
                            it.isFinite() && it >= 0
                        },
                        bundle.takeIf { it.containsKey("tx_rate") }?.getDouble("tx_rate")?.takeIf {
                            it.isFinite() && it >= 0
                        },
                    )
                } else null
            }
            // Only the phase is required; failure, start time, statistics and profile id may each
            // be null.
            if (phase != null) {
                mutable.value = VpnStatus(
                    phase,
                    failure,
                    startedAt,
                    statistics,
                    m.data.getString("local_profile_id"),
                )
            }
        }
        // Returning true marks every message as handled, including unknown what codes.
        true
    })

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // If the service process is already gone, send throws RemoteException and this is
            // handled as a lost binding.
            try {
                // 1: register this engine's messenger for status updates
                Messenger(binder).send(Message.obtain(null, VpnProtocol.REGISTER).apply {
                    replyTo = this@AndroidVpnEngine.callback
                })
            } catch (_: RemoteException) {
                disconnected()
            }
        }

        // Every way of losing the binding takes the same path, so bound and status stay
        // consistent.
        override fun onServiceDisconnected(name: ComponentName) = disconnected()
        override fun onBindingDied(name: ComponentName) = disconnected()
        override fun onNullBinding(name: ComponentName) = disconnected()
    }

    private fun disconnected() {
        // The unbind is attempted only when bound, and any error is ignored; bound is cleared
        // either way, so a later observeExisting binds again.
        if (bound) runCatching { app.unbindService(connection) }
        bound = false
        mutable.value = VpnStateTransitions.remoteProcessDied(mutable.value)
    }

    fun observeExisting() {
        if (bound) return
        try {
            // Flags 0 leave out BIND_AUTO_CREATE, so this binding does not start the service by
            // itself; start sends the start intent first.
            bound = app.bindService(
                Intent(app, DeshiVpnService::class.java).setAction("ru.elrelin.app.OBSERVE_VPN"),
                connection,
                0,
            )
        } catch (_: Exception) {
            mutable.value = VpnStatus(VpnPhase.ERROR, VpnFailure.START_FAILED)
        }
    }

    override suspend fun start(request: VpnStartRequest) = lock.withLock {
        // A phase that VpnStateTransitions.canStart rejects makes the call a silent no-op.
        if (!VpnStateTransitions.canStart(mutable.value.phase)) return@withLock
        // A non-null result means user consent is still needed; this engine cannot show that
        // dialog, so it reports PERMISSION_REQUIRED instead.
        if (VpnService.prepare(app) != null) {
            mutable.value = VpnStatus(VpnPhase.ERROR, VpnFailure.PERMISSION_REQUIRED)
            return@withLock
        }
        mutable.value = VpnStatus(VpnPhase.CONNECTING)
        try {
            ContextCompat.startForegroundService(
                app,
                Intent(app, DeshiVpnService::class.java).setAction("ru.elrelin.app.START_VPN"),
            )
            observeExisting()
            // Without a binding no status message could ever arrive, so the engine would stay in
            // CONNECTING; it reports START_FAILED instead.
            if (!bound) mutable.value = VpnStatus(VpnPhase.ERROR, VpnFailure.START_FAILED)
        } catch (_: Exception) {
            mutable.value = VpnStatus(VpnPhase.ERROR, VpnFailure.START_FAILED)
        }
    }

    override suspend fun stop() = lock.withLock {
        // Every other phase, including CONNECTING, moves to DISCONNECTING; only service messages
        // or disconnected change the state after that.
        if (mutable.value.phase in listOf(VpnPhase.DISCONNECTED, VpnPhase.ERROR)) return@withLock
        mutable.value = VpnStatus(VpnPhase.DISCONNECTING)
        try {
            app.startService(Intent(app, DeshiVpnService::class.java).setAction("ru.elrelin.app.STOP_VPN"))
        } catch (_: Exception) {
            mutable.value = VpnStatus(VpnPhase.ERROR, VpnFailure.STOP_FAILED)
        }
    }

    suspend fun switchServer(profileId: String): Boolean = lock.withLock {
        // A true result only means the intent was handed to startService; the active profile is
        // later reported through local_profile_id in status messages.
        if (!ServerSwitchPolicy.validId(profileId) || !ServerSwitchPolicy.canRequest(mutable.value.phase)) return false
        try {
            app.startService(
                Intent(app, DeshiVpnService::class.java)
                    .setAction("ru.elrelin.app.SWITCH_VPN_SERVER")
                    .putExtra("local_profile_id", profileId),
            )
            return true
        } catch (_: Exception) {
            return false
        }
    }

    override suspend fun reconnect() {
        throw UnsupportedOperationException("Automatic reconnect is not implemented")
    }

    companion object {
        @Volatile
        private var instance: AndroidVpnEngine? = null

        fun get(context: Context): AndroidVpnEngine =
            instance ?: synchronized(this) { instance ?: AndroidVpnEngine(context).also { instance = it } }
    }
}
