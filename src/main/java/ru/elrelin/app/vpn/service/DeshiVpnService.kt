/*
 * Runs one VPN session inside a dedicated process. A start intent first puts the service in the
 * foreground. startTunnel then loads the selected profile, establishes a TUN interface and starts
 * the native Xray core with a config built around the TUN descriptor. Once the core runs,
 * watchTraffic polls its metrics every second, and watchNetwork feeds connectivity changes into
 * recoverNetwork, which restarts the core on a newly chosen network; switchServer restarts it with
 * another profile. All lifecycle work is serialized by one Mutex on an IO scope, status reaches
 * bound clients through setStatus, and every ending path funnels into terminal, which leaves the
 * foreground and kills the process.
 */
package ru.elrelin.app.vpn.service

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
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
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import go.Seq
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import libXray.DialerController
import libXray.LibXray
import org.json.JSONObject
import ru.elrelin.app.MainActivity
import ru.elrelin.app.R
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.config.VlessParseResult
import ru.elrelin.app.vpn.config.VlessParser
import ru.elrelin.app.vpn.config.XrayConfigBuilder
import ru.elrelin.app.vpn.engine.NetworkRecoveryPolicy
import ru.elrelin.app.vpn.engine.ServerSwitchPolicy
import ru.elrelin.app.vpn.engine.VpnFailure
import ru.elrelin.app.vpn.engine.VpnPhase
import ru.elrelin.app.vpn.engine.VpnProtocol
import ru.elrelin.app.vpn.engine.VpnStateTransitions
import ru.elrelin.app.vpn.engine.VpnStatus
import ru.elrelin.app.vpn.engine.VpnTrafficCounter
import ru.elrelin.app.vpn.engine.VpnTrafficFormat
import ru.elrelin.app.vpn.routing.AppBypassStore

/** VPN service that runs the Xray core in its own dedicated process. */
class DeshiVpnService : VpnService() {

  /**
   * SupervisorJob keeps a failing child, such as the traffic poll or the recovery loop, from
   * cancelling its siblings; onDestroy cancels the whole scope.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  /**
   * Serializes startTunnel, switchServer, recoverNetwork, each traffic sample and stop cleanup, so
   * only one of them drives the native core at a time.
   */
  private val lifecycle = Mutex()
  /**
   * Observers registered through the Messenger. Copy-on-write lets setStatus iterate while
   * sendStatus removes receivers that died.
   */
  private val clients = CopyOnWriteArrayList<Messenger>()
  private val main = Handler(Looper.getMainLooper())

  /**
   * Descriptor returned by establish(). It is kept so switchServer and recoverNetwork can rebuild
   * the config against the same TUN without establishing a new one.
   */
  private var tun: ParcelFileDescriptor? = null
  private var trafficJob: Job? = null
  /**
   * True between a successful run request and a successful stopXray; a restart must stop the core
   * first only while this is set.
   */
  private var coreRunning = false
  private var activeProfileUri: String? = null
  private var activeProfileId: String? = null
  private var sessionStartedAt: Long? = null
  /**
   * Set when a stop is requested. Start, switch and recovery check it before and inside each
   * native restart and give up.
   */
  @Volatile private var manualStopRequested = false
  /**
   * Set just before the first LibXray call, so cleanupAndEnd issues stopXray and resetDNS only
   * when native code was actually used.
   */
  private var nativeTouched = false
  private var dedicatedProcess = false
  /**
   * Once true the service is shutting down for good: terminal returns early, start intents are
   * ignored and both controllers refuse to protect sockets.
   */
  @Volatile private var ending = false
  /**
   * Set only by enterForeground. Switch and unknown intents end a service that was never promoted
   * to the foreground.
   */
  private var foreground = false
  /**
   * Last published status. It is volatile because IO coroutines write it while main-thread
   * handlers and watchdogs read it.
   */
  @Volatile private var current: VpnStatus = VpnStatus()
  private val trafficCounter = VpnTrafficCounter()
  /**
   * Elapsed time of the last notification refresh from the traffic loop, used to throttle
   * refreshes to one every 3 seconds.
   */
  private var lastTrafficNotification = 0L
  /**
   * 32 random bytes, hex-encoded into 64 characters. Each byte is masked to 0..255, so a byte of
   * -1 becomes "ff". The same value goes into the config and into every traffic read, so the two
   * sides agree.
   */
  private val metricsPassword = ByteArray(32).also(SecureRandom()::nextBytes)
    .joinToString("") { "%02x".format(it.toInt() and 0xFF) }
  /**
   * Loopback port picked once in startTunnel and then reused by every config rebuild and traffic
   * read.
   */
  private var metricsPort: Int? = null
  /**
   * Physical network that outbound core sockets are bound to. Null means no usable network:
   * switchServer refuses to run and the dialer controller fails every socket.
   */
  @Volatile private var outboundNetwork: Network? = null
  /**
   * Latched by the dialer controller when a socket cannot be protected or bound, so failures are
   * reported as SOCKET_PROTECTION_FAILED instead of START_FAILED.
   */
  @Volatile private var protectionFailed = false
  /**
   * Listener sockets are only protected, not bound to a network. The range check keeps toInt()
   * from wrapping a value that does not fit in an Int.
   */
  private val listenerController = DialerController { fd ->
    !ending && fd in 0..Int.MAX_VALUE && protect(fd.toInt())
  }
  /**
   * Capabilities of every non-VPN internet network reported by the callback; recoverNetwork
   * chooses from this map.
   */
  private val availableNetworks = ConcurrentHashMap<Network, NetworkCapabilities>()
  /**
   * Conflated, so a burst of callbacks collapses into a single pending recovery pass.
   */
  private val networkEvents = Channel<Unit>(Channel.CONFLATED)
  private var networkCallback: ConnectivityManager.NetworkCallback? = null
  private var recoveryJob: Job? = null
  /**
   * Lazy because the system service is resolved through the service's context on first use.
   */
  private val connectivity by lazy { getSystemService(ConnectivityManager::class.java) }

  /**
   * Called for every outbound socket of the core. It protects the fd from the VPN and then binds
   * it to outboundNetwork. Any of ending, no network, protect returning false or an exception
   * yields false and latches protectionFailed.
   */
  private val dialerController = DialerController { fd ->
    val network = outboundNetwork
    val success = !ending && network != null && fd in 0..Int.MAX_VALUE && try {
      protect(fd.toInt()) &&
        ParcelFileDescriptor.fromFd(fd.toInt()).use { descriptor ->
          network.bindSocket(descriptor.fileDescriptor)
          true
        }
    } catch (_: Exception) {
      false
    }
    if (!success) protectionFailed = true
    success
  }

  /**
   * Handles only what=1 messages that carry a replyTo: the sender is registered once and
   * immediately gets the current status as a what=2 message.
   */
  private val messenger = Messenger(Handler(Looper.getMainLooper()) { message ->
    if (message.what == VpnProtocol.REGISTER && message.replyTo != null) {
      clients.addIfAbsent(message.replyTo)
      sendStatus(message.replyTo)
    }
    true
  })

  /**
   * Fails hard unless the service runs in the package's ":vpn" process; on API 28+ the name comes
   * from getProcessName, otherwise from matching running processes by pid.
   */
  override fun onCreate() {
    super.onCreate()
    val processName = if (Build.VERSION.SDK_INT >= 28) {
      Application.getProcessName()
    } else {
      getSystemService(ActivityManager::class.java).runningAppProcesses
        ?.firstOrNull { it.pid == Process.myPid() }
        ?.processName
    }
    dedicatedProcess = processName == "$packageName:vpn"
    check(dedicatedProcess) { "VPN requires its dedicated process" }
  }
  /**
   * Only the observe action receives the Messenger binder; every other bind goes to VpnService.
   */
  override fun onBind(intent: Intent): IBinder? =
    if (intent.action == "ru.elrelin.app.OBSERVE_VPN") messenger.binder else super.onBind(intent)

  /**
   * Every branch returns START_NOT_STICKY, so the system does not redeliver the intent after the
   * process dies.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      "ru.elrelin.app.START_VPN" -> {
        if (ending) return START_NOT_STICKY
        // Foreground must be entered before any asynchronous work; if that throws, the session
        // ends at once with START_FAILED.
        try {
          enterForeground()
        } catch (throwable: Exception) {
          terminal(VpnFailure.START_FAILED)
          return START_NOT_STICKY
        }
        // Start watchdog: if the phase is still CONNECTING 30 seconds later, the session ends with
        // START_FAILED.
        main.postDelayed({
          if (!ending && current.phase == VpnPhase.CONNECTING) terminal(VpnFailure.START_FAILED)
        }, 30_000L)
        // startTunnel ignores the call unless the phase is DISCONNECTED, so a repeated start
        // intent cannot launch a second core.
        scope.launch { lifecycle.withLock { startTunnel() } }
      }
      "ru.elrelin.app.STOP_VPN" -> stopSession(null)
      "ru.elrelin.app.SWITCH_VPN_SERVER" -> {
        // A switch intent reaching a service that never entered the foreground ends it rather than
        // leaving it running in the background.
        if (!foreground) {
          terminal(null)
          return START_NOT_STICKY
        }
        val requestedId = intent?.getStringExtra("local_profile_id")
        // Missing or invalid ids are ignored and the running session continues.
        if (!ending && requestedId != null && ServerSwitchPolicy.validId(requestedId)) {
          scope.launch { lifecycle.withLock { switchServer(requestedId) } }
        } else if (!foreground) {
          terminal(null)
        }
      }
      else -> if (!foreground) terminal(null)
    }
    return START_NOT_STICKY
  }

  /**
   * Steps run in a fixed order: permission, profile, parse, underlying network, native
   * controllers, TUN, core start, state check. Each StartFailure carries its own code. Other
   * exceptions become SOCKET_PROTECTION_FAILED when the dialer failed, so every failure ends
   * through cleanupAndEnd.
   */
  private suspend fun startTunnel() {
    if (ending || manualStopRequested || current.phase != VpnPhase.DISCONNECTED) return
    setStatus(VpnStatus(VpnPhase.CONNECTING))
    try {
      // A non-null result from prepare means user consent is still needed, which this service
      // cannot ask for.
      if (prepare(this) != null) throw StartFailure(VpnFailure.PERMISSION_REQUIRED)
      val selected = ProfileVault.get(this).loadCatalog()?.selected
        ?: throw StartFailure(VpnFailure.NO_PROFILE)
      val uri = selected.uri
      // Id and uri are stored before parsing, so statuses and later recovery refer to this
      // profile.
      activeProfileId = selected.id
      activeProfileUri = uri
      if (VlessParser.parse(uri) !is VlessParseResult.Success) {
        throw StartFailure(VpnFailure.INVALID_PROFILE)
      }
      // Only an active network that has internet and is not itself a VPN is accepted.
      val underlyingNetwork = connectivity.activeNetwork?.takeIf { candidate ->
        connectivity.getNetworkCapabilities(candidate)?.let { capabilities ->
          capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        } == true
      }
        ?: throw StartFailure(VpnFailure.NO_UNDERLYING_NETWORK)
      val bypassed = AppBypassStore(this).load()
      // Set before the controllers are registered, because the dialer controller fails every
      // socket while this is null.
      outboundNetwork = underlyingNetwork
      // nativeTouched is set here, before the first native call, so that even a failing
      // registration leads cleanup to stop the core.
      Seq.setContext(applicationContext)
      nativeTouched = true
      LibXray.registerDialerController(dialerController)
      LibXray.registerListenerController(listenerController)
      LibXray.setDNS(dialerController, "1.1.1.1:53")
      setUnderlyingNetworks(arrayOf(underlyingNetwork))

      val builder = Builder()
        .setSession("VPN-DESHI")
        .setMtu(1280)
        .addAddress("10.111.0.2", 32)
        .addAddress("fd76:706e:6465::2", 128)
        .addRoute("0.0.0.0", 0).addRoute("::", 0)
        .addDnsServer("1.1.1.1")
      // A bypass entry whose package is not installed throws NameNotFoundException and is skipped,
      // so one stale entry cannot fail the start.
      bypassed.forEach {
        try {
          builder.addDisallowedApplication(it)
        } catch (_: PackageManager.NameNotFoundException) {
        }
      }
      // A null result from establish is reported as TUN_FAILED.
      val descriptor = builder.establish()
        ?: throw StartFailure(VpnFailure.TUN_FAILED)
      tun = descriptor
      // Binding port 0 on loopback yields a free ephemeral port; the socket is closed immediately
      // so the core can listen on that port.
      metricsPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

      val config = XrayConfigBuilder.build(
        uri,
        descriptor.fd,
        1280,
        metricsPort,
        metricsPassword
      )
      // A successful run response is not enough: the state query below must also report the core
      // as running.
      val started = invokeSuccess(XrayConfigBuilder.runRequest(config))
      if (!started) {
        throw StartFailure(
          if (protectionFailed) VpnFailure.SOCKET_PROTECTION_FAILED else VpnFailure.START_FAILED
        )
      } else {
        coreRunning = true
      }
      val state = JSONObject(
        LibXray.invoke("""{"apiVersion":3,"method":"getXrayState"}""")
      )
      // Only a boolean true in both fields passes; a string value or a missing field fails the
      // start.
      if (state.opt("success") != true ||
        state.optJSONObject("data")?.opt("running") != true
      ) {
        throw StartFailure(VpnFailure.START_FAILED)
      }
      // Elapsed realtime rather than wall-clock time, so the connected duration survives clock
      // changes and carries through later RECONNECTING statuses.
      sessionStartedAt = SystemClock.elapsedRealtime()
      setStatus(
        VpnStateTransitions.coreStarted(current)
          .copy(connectedAtElapsedMillis = sessionStartedAt)
      )
      updateNotification(VpnTrafficFormat.rates(null))
      // Traffic polling and network watching begin only after the core has been verified as
      // running.
      watchTraffic()
      watchNetwork(underlyingNetwork)
    } catch (throwable: CancellationException) {
      throw throwable
    } catch (throwable: StartFailure) {
      cleanupAndEnd(throwable.code)
    } catch (_: LinkageError) {
      cleanupAndEnd(VpnFailure.NATIVE_UNAVAILABLE)
    } catch (_: Exception) {
      cleanupAndEnd(
        if (protectionFailed) VpnFailure.SOCKET_PROTECTION_FAILED else VpnFailure.START_FAILED
      )
    }
  }

  /**
   * Each pass takes the lock and samples only while the core runs in TUNNEL_STARTED_UNVERIFIED or
   * CONNECTED. Returning from withLock skips just that pass; the loop itself ends only on cancel
   * or ending. A failed read publishes a null sample, which clears the statistics. Reader stage
   * changes are logged once per change.
   */
  private fun watchTraffic() {
    trafficJob?.cancel()
    trafficJob = scope.launch {
      var readerStage: XrayTrafficReader.Stage? = null
      while (isActive && !ending) {
        lifecycle.withLock {
          if (ending || manualStopRequested || !coreRunning ||
            current.phase !in setOf(VpnPhase.TUNNEL_STARTED_UNVERIFIED, VpnPhase.CONNECTED)
          ) {
            return@withLock
          }
          val sample = try {
            val port = checkNotNull(metricsPort)
            // Any read failure, including a null metricsPort, is caught below and becomes a null
            // sample instead of ending the session.
            val (received, transmitted) =
              XrayTrafficReader.read(this@DeshiVpnService, port, metricsPassword)
            trafficCounter.sample(received, transmitted, SystemClock.elapsedRealtime())
          } catch (throwable: CancellationException) {
            throw throwable
          } catch (_: Exception) {
            null
          }
          val stage = XrayTrafficReader.stage
          if (stage != readerStage) {
            Log.i("DeshiTraffic", stage.name)
            readerStage = stage
          }
          if (!ending) {
            setStatus(current.copy(statistics = sample))
            val now = SystemClock.elapsedRealtime()
            // With samples at t=0, 1000 and 2000 ms, the notification refreshes at 0, is skipped
            // twice and refreshes again at 3000.
            if (now - lastTrafficNotification >= 3_000L) {
              updateNotification(VpnTrafficFormat.rates(sample))
              lastTrafficNotification = now
            }
          }
        }
        // The delay runs outside the lock so switch, recovery or stop can take it between samples.
        delay(1_000L)
      }
    }
  }

  /**
   * A response longer than 1,048,576 characters counts as failure without being parsed. Otherwise
   * success requires the "success" field to be boolean true. Malformed JSON throws, and callers
   * map that to a failure code.
   */
  private fun invokeSuccess(request: String): Boolean {
    val response = LibXray.invoke(request)
    if (response.length > 1_048_576) return false
    return JSONObject(response).opt("success") == true
  }

  /**
   * Seeds the map with the default network, then registers a callback for non-VPN internet
   * networks. Each change sends a conflated event; the loop waits 500 ms and runs recoverNetwork
   * under the lock, so several quick changes are handled in one pass.
   */
  private fun watchNetwork(defaultNetwork: Network) {
    connectivity.getNetworkCapabilities(defaultNetwork)?.let {
      availableNetworks[defaultNetwork] = it
    }
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        connectivity.getNetworkCapabilities(network)?.let { availableNetworks[network] = it }
        networkEvents.trySend(Unit)
      }
      override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
      ) {
        availableNetworks[network] = capabilities
        // If the current outbound network loses internet, it is cleared so recovery has to pick a
        // network again.
        if (network == outboundNetwork &&
          !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        ) {
          outboundNetwork = null
        }
        networkEvents.trySend(Unit)
      }
      override fun onLost(network: Network) {
        availableNetworks.remove(network)
        if (network == outboundNetwork) outboundNetwork = null
        networkEvents.trySend(Unit)
      }
    }
    networkCallback = callback
    recoveryJob = scope.launch {
      // The loop ends when cleanupAndEnd closes the channel or cancels the job.
      for (event in networkEvents) {
        delay(500L)
        lifecycle.withLock { recoverNetwork() }
      }
    }
    connectivity.registerNetworkCallback(
      NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build(),
      callback
    )
    // Covers the default network disappearing before the callback was registered: it is dropped
    // and a recovery pass is forced.
    if (connectivity.getNetworkCapabilities(defaultNetwork) == null) {
      availableNetworks.remove(defaultNetwork)
      outboundNetwork = null
      networkEvents.trySend(Unit)
    }
  }

  /**
   * Runs only in phases ServerSwitchPolicy allows. An unknown id, the active id or a missing
   * network just republishes the current status so the requester sees nothing changed. The new
   * config is built before the old core stops, so a bad profile leaves the session untouched. Any
   * failure after the stop ends the session.
   */
  private fun switchServer(id: String) {
    if (ending || !ServerSwitchPolicy.canApply(current.phase, manualStopRequested)) return
    val vault = ProfileVault.get(this)
    val candidate = try {
      vault.loadCatalog()?.entries?.firstOrNull { it.id == id }
    } catch (_: Exception) {
      null
    }
    if (candidate == null || candidate.id == activeProfileId || outboundNetwork == null) {
      setStatus(current)
      return
    }
    val config = try {
      // An unparsable profile or a missing TUN returns with the session unchanged and no status
      // republished.
      if (VlessParser.parse(candidate.uri) !is VlessParseResult.Success) return
      XrayConfigBuilder.build(
        candidate.uri,
        tun?.fd ?: return,
        1280,
        metricsPort,
        metricsPassword
      )
    } catch (_: Exception) {
      setStatus(current)
      return
    }
    // A stop requested while the config was being built takes precedence over the switch.
    if (manualStopRequested || ending) return

    try {
      setStatus(
        VpnStatus(VpnPhase.RECONNECTING, connectedAtElapsedMillis = sessionStartedAt)
      )
      withNativeDeadline {
        if (coreRunning) {
          if (!invokeSuccess("""{"apiVersion":3,"method":"stopXray"}""")) {
            throw StartFailure(VpnFailure.STOP_FAILED)
          } else {
            coreRunning = false
          }
        }
        // If a stop arrives after the old core has stopped, the block returns and the stop path's
        // cleanup finishes the session.
        if (manualStopRequested || ending) return@withNativeDeadline
        if (prepare(this@DeshiVpnService) != null) {
          throw StartFailure(VpnFailure.PERMISSION_REVOKED)
        }
        // Reset before the run request, so only protection failures from the new core's sockets
        // are counted.
        protectionFailed = false
        LibXray.setDNS(dialerController, "1.1.1.1:53")
        trafficCounter.coreRestarted()
        if (!invokeSuccess(XrayConfigBuilder.runRequest(config))) {
          throw StartFailure(VpnFailure.START_FAILED)
        } else {
          coreRunning = true
        }
        val state = JSONObject(
          LibXray.invoke("""{"apiVersion":3,"method":"getXrayState"}""")
        )
        // Unlike recoverNetwork, a switch is rejected if any socket failed protection during the
        // restart.
        if (state.opt("success") == true &&
          state.optJSONObject("data")?.opt("running") == true &&
          !protectionFailed
        ) {
          if (manualStopRequested || ending) return@withNativeDeadline
          // The vault selection is persisted only after the new core is verified running.
          vault.select(candidate.id)
          activeProfileId = candidate.id
          activeProfileUri = candidate.uri
          setStatus(
            VpnStateTransitions.coreStarted(current)
              .copy(connectedAtElapsedMillis = sessionStartedAt)
          )
          updateNotification(VpnTrafficFormat.rates(null))
        } else {
          throw StartFailure(
            if (protectionFailed) VpnFailure.SOCKET_PROTECTION_FAILED
            else VpnFailure.START_FAILED
          )
        }
      }
    } catch (throwable: StartFailure) {
      cleanupAndEnd(throwable.code)
    } catch (_: LinkageError) {
      cleanupAndEnd(VpnFailure.NATIVE_UNAVAILABLE)
    } catch (_: Exception) {
      cleanupAndEnd(
        if (protectionFailed) VpnFailure.SOCKET_PROTECTION_FAILED else VpnFailure.START_FAILED
      )
    }
  }

  /**
   * Candidates are the non-VPN internet networks, each flagged for Wi-Fi and validation, and
   * NetworkRecoveryPolicy chooses among them given the current outbound network. With no network
   * selected, the core stays stopped in RECONNECTING until a later event. With one selected, the
   * config is rebuilt from the active uri and the same TUN, and the core restarts.
   */
  private fun recoverNetwork() {
    if (ending || manualStopRequested) return
    try {
      val candidates = availableNetworks.entries.mapNotNull { (network, capabilities) ->
        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ||
          !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        ) {
          null
        } else {
          NetworkRecoveryPolicy.Candidate(
            network,
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
          )
        }
      }
      val selected = NetworkRecoveryPolicy.select(candidates, outboundNetwork)
      // Keeping the same network while the core runs needs no restart.
      if (selected != null && selected == outboundNetwork && coreRunning) return
      // Still no network while already waiting with the core stopped: the status is not
      // republished again.
      if (selected == null && !coreRunning && current.phase == VpnPhase.RECONNECTING) return

      setStatus(
        VpnStatus(VpnPhase.RECONNECTING, connectedAtElapsedMillis = sessionStartedAt)
      )
      updateNotification(
        if (selected == null) "Ожидание доступной сети…" else "Восстановление VPN…"
      )
      withNativeDeadline {
        if (coreRunning) {
          if (!invokeSuccess("""{"apiVersion":3,"method":"stopXray"}""")) {
            throw StartFailure(VpnFailure.STOP_FAILED)
          } else {
            coreRunning = false
          }
        }
        outboundNetwork = selected
        // An empty array reports that the VPN has no underlying network while it waits.
        setUnderlyingNetworks(selected?.let { arrayOf(it) } ?: emptyArray())
        if (selected != null && !manualStopRequested && !ending) {
          protectionFailed = false
          if (prepare(this@DeshiVpnService) != null) {
            throw StartFailure(VpnFailure.PERMISSION_REVOKED)
          }
          val uri = activeProfileUri ?: throw StartFailure(VpnFailure.NO_PROFILE)
          // The existing TUN is reused, so apps keep the same VPN interface across network
          // changes.
          val descriptor = tun ?: throw StartFailure(VpnFailure.TUN_FAILED)
          LibXray.setDNS(dialerController, "1.1.1.1:53")
          trafficCounter.coreRestarted()
          val config = XrayConfigBuilder.build(
            uri,
            descriptor.fd,
            1280,
            metricsPort,
            metricsPassword
          )
          if (!invokeSuccess(XrayConfigBuilder.runRequest(config))) {
            throw StartFailure(VpnFailure.START_FAILED)
          } else {
            coreRunning = true
          }
          setStatus(
            VpnStateTransitions.coreStarted(current)
              .copy(connectedAtElapsedMillis = sessionStartedAt)
          )
          updateNotification(VpnTrafficFormat.rates(null))
        }
      }
    } catch (throwable: StartFailure) {
      cleanupAndEnd(throwable.code)
    } catch (_: LinkageError) {
      cleanupAndEnd(VpnFailure.NATIVE_UNAVAILABLE)
    } catch (_: Exception) {
      cleanupAndEnd(
        if (protectionFailed) VpnFailure.SOCKET_PROTECTION_FAILED
        else VpnFailure.START_FAILED
      )
    }
  }

  /**
   * Posts a 30-second watchdog on the main looper that ends the session with START_FAILED; finally
   * removes it whether the block returns or throws. The block runs on the caller's thread, and the
   * watchdog cannot interrupt a stuck native call, only end the service around it.
   */
  private fun <T> withNativeDeadline(block: () -> T): T {
    val watchdog = Runnable {
      if (!ending) terminal(VpnFailure.START_FAILED)
    }
    main.postDelayed(watchdog, 30_000L)
    try {
      return block()
    } finally {
      main.removeCallbacks(watchdog)
    }
  }

  /**
   * Marks the stop and cancels polling immediately, outside the lock. A 10-second fallback ends
   * the session if the locked cleanup cannot get the lock or hangs, using STOP_FAILED when no
   * failure was given.
   */
  private fun stopSession(failure: VpnFailure?) {
    if (ending) return
    manualStopRequested = true
    XrayTrafficReader.cancel()
    trafficJob?.cancel()
    main.postDelayed({ if (!ending) terminal(failure ?: VpnFailure.STOP_FAILED) }, 10_000L)
    scope.launch {
      lifecycle.withLock {
        if (!ending) {
          setStatus(VpnStatus(VpnPhase.DISCONNECTING))
          cleanupAndEnd(failure)
        }
      }
    }
  }

  /**
   * Tears down in order: jobs, event channel, network callback, then the native core and DNS. The
   * first failure wins: a passed-in failure is kept, and STOP_FAILED is recorded only when none
   * was set. Throwable is caught so even native errors still reach terminal.
   */
  private fun cleanupAndEnd(initialFailure: VpnFailure?) {
    if (ending) return
    var failure = initialFailure
    trafficJob?.cancel()
    recoveryJob?.cancel()
    networkEvents.close()
    availableNetworks.clear()
    networkCallback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
    networkCallback = null
    if (nativeTouched) {
      try {
        if (!invokeSuccess("""{"apiVersion":3,"method":"stopXray"}""") && failure == null) {
          failure = VpnFailure.STOP_FAILED
        }
      } catch (_: Throwable) {
        if (failure == null) failure = VpnFailure.STOP_FAILED
      }
      try {
        LibXray.resetDNS()
      } catch (_: Throwable) {
        if (failure == null) failure = VpnFailure.STOP_FAILED
      }
    }
    terminal(failure)
  }

  /**
   * Synchronized and guarded by ending, so watchdogs, onRevoke and cleanup together run it at most
   * once. A null failure publishes DISCONNECTING, any other publishes ERROR. Leaving the
   * foreground is posted to the main thread, and the process is killed 150 ms later, which also
   * ends the core.
   */
  @Synchronized
  private fun terminal(failure: VpnFailure?) {
    if (ending) return
    ending = true
    XrayTrafficReader.cancel()
    trafficJob?.cancel()
    setStatus(
      VpnStatus(
        phase = if (failure == null) VpnPhase.DISCONNECTING else VpnPhase.ERROR,
        failure = failure
      )
    )
    main.post {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
      // End the dedicated process shortly after leaving the foreground.
      main.postDelayed({
        if (dedicatedProcess) Process.killProcess(Process.myPid())
      }, 150L)
    }
  }

  /**
   * Ends directly without cleanupAndEnd; the process kill that follows stops the core.
   */
  override fun onRevoke() = terminal(VpnFailure.PERMISSION_REVOKED)
  /**
   * Cancelling the scope ends every loop. The process is killed after super.onDestroy so nothing
   * from this session outlives the service.
   */
  override fun onDestroy() {
    XrayTrafficReader.cancel()
    scope.cancel()
    networkCallback?.let { runCatching { connectivity.unregisterNetworkCallback(it) } }
    networkCallback = null
    super.onDestroy()
    if (dedicatedProcess) Process.killProcess(Process.myPid())
  }

  /**
   * Stamps the active profile id onto every status, so clients always know which profile a phase
   * refers to, then pushes the status to every client.
   */
  private fun setStatus(status: VpnStatus) {
    current = status.copy(activeProfileId = activeProfileId)
    clients.forEach(::sendStatus)
  }

  /**
   * Reads current once, so every field comes from one snapshot; null fields are omitted from the
   * Bundle. A RemoteException means the client is gone, so it is removed.
   */
  private fun sendStatus(receiver: Messenger) {
    val status = current
    val message = Message.obtain(null, VpnProtocol.STATUS).apply {
      data = Bundle().apply {
        putString("phase", status.phase.name)
        status.activeProfileId?.let { putString("local_profile_id", it) }
        status.failure?.let { putString("failure", it.name) }
        status.connectedAtElapsedMillis?.let { putLong("started_at_elapsed", it) }
        status.statistics?.let { sample ->
          putBundle("traffic", Bundle().apply {
            putLong("rx", sample.receivedBytes)
            putLong("tx", sample.transmittedBytes)
            putLong("sample_at", sample.sampledAtElapsedMillis)
            sample.receiveBytesPerSecond?.let { putDouble("rx_rate", it) }
            sample.transmitBytesPerSecond?.let { putDouble("tx_rate", it) }
          })
        }
      }
    }
    try {
      receiver.send(message)
    } catch (_: RemoteException) {
      clients.remove(receiver)
    }
  }

  /**
   * Runs on every start intent. Uses the special-use foreground type on API 34+ and 0 on older
   * releases.
   */
  private fun enterForeground() {
    getSystemService(NotificationManager::class.java).createNotificationChannel(
      NotificationChannel(CHANNEL, "VPN-подключение", NotificationManager.IMPORTANCE_LOW)
    )
    val foregroundType =
      if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE else 0
    ServiceCompat.startForeground(
      this,
      NOTIFICATION_ID,
      notification("Запуск VPN…"),
      foregroundType
    )
    foreground = true
  }

  private fun updateNotification(text: String) {
    getSystemService(NotificationManager::class.java)
      .notify(NOTIFICATION_ID, notification(text))
  }

  /**
   * Tapping the notification opens MainActivity, and its action sends STOP_VPN to this service;
   * request codes 0 and 1 keep the two PendingIntents apart. The expanded text adds traffic totals
   * only when a sample exists.
   */
  private fun notification(text: String): Notification {
    val open = PendingIntent.getActivity(
      this,
      0,
      Intent(this, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val stop = PendingIntent.getService(
      this,
      1,
      Intent(this, DeshiVpnService::class.java).setAction("ru.elrelin.app.STOP_VPN"),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val detail = current.statistics?.let {
      text + "\n" + VpnTrafficFormat.totals(it)
    } ?: text
    return NotificationCompat.Builder(this, CHANNEL)
      .setSmallIcon(R.drawable.ic_shield)
      .setContentTitle("VPN-DESHI")
      .setContentText(text)
      .setOnlyAlertOnce(true)
      .setStyle(NotificationCompat.BigTextStyle().bigText(detail))
      .setContentIntent(open)
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .addAction(0, "Отключить", stop)
      .build()
  }

  /**
   * Carries a failure code out of the start, switch and recovery blocks to their shared catch.
   */
  private class StartFailure(val code: VpnFailure) : RuntimeException()
  companion object {
    private const val CHANNEL = "vpn_connection"
    private const val NOTIFICATION_ID = 100
  }
}
