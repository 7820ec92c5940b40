/*
 * Measures the latency of one stored profile's route inside a separate process that kills itself
 * when done. A client binds and sends a MEASURE message with a profile id and a reply Messenger.
 * The first such message starts a worker thread. That thread loads the profile, picks a non-VPN
 * internet network, builds a probe config on a free loopback port with a random secret, and starts
 * libXray with controllers that protect sockets and bind them to that network. It then times a
 * request through it and replies with a RESULT message; unbinding, destruction or a 10-second
 * timer end the process.
 */
package ru.elrelin.app.vpn.latency

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.SystemClock
import android.util.Log
import go.Seq
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.config.XrayConfigBuilder
import ru.elrelin.app.vpn.engine.NetworkRecoveryPolicy

class LatencyProbeService : VpnService() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set on the main looper by the first accepted MEASURE, so one process runs at most one probe
     * and later requests are ignored.
     */
    private var started = false
    /**
     * Guards finish(): the process is only killed once onCreate has confirmed it is the latency
     * process.
     */
    private var dedicated = false

    /**
     * Written by the worker thread once a network is chosen and read from libXray's dialer
     * callbacks; while it is null every dial is refused.
     */
    @Volatile
    private var network: Network? = null

    override fun onCreate() {
        super.onCreate()
        val process = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName()
        } else {
            getSystemService(ActivityManager::class.java)
                .runningAppProcesses
                ?.firstOrNull { it.pid == Process.myPid() }
                ?.processName
        }
        // The service kills its own process when done, so it must never run in the main one.
        dedicated = process == "$packageName:latency"
        if (!dedicated) throw IllegalStateException("Dedicated latency process required")
        // Ends the process if no probe has been requested within 10 seconds of creation.
        main.postDelayed({ finish() }, 10_000L)
    }

    /**
     * Accepts listener sockets whose descriptor fits in a non-negative Int and that are protected;
     * unlike the dialer, it binds them to no network.
     */
    private val listener = DialerController { descriptor ->
        descriptor in 0L..<0x80000000 && protectOrNotNeeded(descriptor.toInt())
    }

    /**
     * Every outbound socket must be protected and then bound to the chosen network; any exception,
     * including a failed bind, yields false.
     */
    private val dialer = DialerController { descriptor ->
        try {
            val active = network ?: return@DialerController false
            if (descriptor !in 0L..<0x80000000) return@DialerController false
            val fd = descriptor.toInt()
            if (!protectOrNotNeeded(fd)) return@DialerController false
            // fromFd duplicates the descriptor, so closing the wrapper after binding leaves
            // libXray's socket open.
            ParcelFileDescriptor.fromFd(fd).use { active.bindSocket(it.fileDescriptor) }
            true
        } catch (e: Exception) {
            false
        }
    }

    // Without VPN permission protect() fails, but then no VPN exists that could capture the socket.
    private fun protectOrNotNeeded(descriptor: Int): Boolean =
        protect(descriptor) || prepare(this) != null
    private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
        if (message.what == LatencyProtocol.MEASURE && !started && message.replyTo != null) {
            started = true
            val id = message.data.getString(LatencyProtocol.ID)
            val reply = message.replyTo
            // A second 10-second limit, counted from the request, bounds the whole probe; the
            // blocking work runs on its own thread so the main looper stays free for the timers.
            main.postDelayed({ finish() }, 10_000L)
            Thread({ runProbe(id, reply) }, "route-latency").start()
        }
        // Returning true marks every message as handled, including ignored ones.
        true
    })

    override fun onBind(intent: Intent): IBinder = messenger.binder

    /**
     * Losing the client ends the process; false asks for no onRebind.
     */
    override fun onUnbind(intent: Intent): Boolean {
        finish()
        return false
    }

    override fun onDestroy() {
        finish()
        super.onDestroy()
    }

    private fun finish() {
        // The only exit path: killing the process also stops libXray and every thread it started.
        if (dedicated) Process.killProcess(Process.myPid())
    }

    private fun runProbe(id: String?, reply: Messenger) {
        // Reported for any failure except a socket timeout.
        var result = LatencyResult(state = LatencyState.Unavailable)
        // Tracks progress so log lines name the failing step; measure() advances it through its
        // own stages via the last callback.
        var stage = HttpsRouteProbe.Stage.PROFILE
        try {
            log(stage)
            require(id != null && LatencyProtocol.validId(id))
            val profile = ProfileVault.get(this).loadCatalog()?.entries
                ?.firstOrNull { it.id == id } ?: error("Unavailable profile")
            stage = HttpsRouteProbe.Stage.NETWORK
            log(stage)
            val manager = getSystemService(ConnectivityManager::class.java)
            // Keeps only non-VPN networks with internet, recording Wi-Fi transport and validation
            // for the selection policy.
            val candidates = manager.allNetworks.mapNotNull { candidate ->
                val capabilities = manager.getNetworkCapabilities(candidate)
                if (capabilities != null && capabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET
                    ) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                ) NetworkRecoveryPolicy.Candidate(
                    candidate,
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ) else null
            }
            val active = NetworkRecoveryPolicy.select(candidates, manager.activeNetwork)
                ?: error("Unavailable network")
            network = active
            stage = HttpsRouteProbe.Stage.CONFIG
            log(stage)
            // 32 random bytes become 64 lowercase hex characters, the probe's shared secret.
            val secret = ByteArray(32).also(SecureRandom()::nextBytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // Port 0 makes the system choose a free loopback port; the socket is closed right away
            // so the probe config can bind it.
            val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            val config = XrayConfigBuilder.buildProbe(profile.uri, port, secret)
            stage = HttpsRouteProbe.Stage.NATIVE
            log(stage)
            // The context and both controllers are registered before the config runs, so the first
            // dial already goes through the chosen network.
            Seq.setContext(applicationContext)
            LibXray.registerDialerController(dialer)
            LibXray.registerListenerController(listener)
            LibXray.setDNS(dialer, "1.1.1.1:53")
            // Startup counts as failed unless the JSON reply has success equal to true.
            require(JSONObject(LibXray.invoke(XrayConfigBuilder.runRequest(config))).opt("success") == true)
            val ms = HttpsRouteProbe.measure(
                port, secret, { socket ->
                    protect(socket) || prepare(this) != null
                },
                { SystemClock.elapsedRealtime() },
                { next -> stage = next; log(next) }
            )
            // LatencyResult rejects ms outside 1..10000; that throws IllegalArgumentException,
            // which the generic catch turns into Unavailable.
            result = LatencyResult(ms = ms, state = LatencyState.Available)
        } catch (e: SocketTimeoutException) {
            log(stage, e)
            result = LatencyResult(state = LatencyState.Timeout)
        } catch (e: Exception) {
            log(stage, e)
        } catch (e: LinkageError) {
            log(stage, e)
        }
        try {
            // The id is echoed so the caller can match replies; ms is present only for Available.
            reply.send(Message.obtain(null, LatencyProtocol.RESULT).also { message ->
                message.data = Bundle().apply {
                    putString(LatencyProtocol.ID, id)
                    putString(LatencyProtocol.STATE, result.state.name)
                    result.ms?.let { putLong(LatencyProtocol.MS, it) }
                }
            })
        } catch (e: Exception) {
            // The caller may already be gone.
        }
    }

    private fun log(stage: HttpsRouteProbe.Stage, error: Throwable? = null) {
        // Logs only in debuggable builds, and only stage and exception class names.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        if (error == null) Log.d("DeshiLatency", stage.name)
        else Log.d("DeshiLatency", "${stage.name} ${error.javaClass.simpleName}")
    }
}
