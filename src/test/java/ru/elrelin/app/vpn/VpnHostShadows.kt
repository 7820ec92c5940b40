/*
 * The host's part for VPN sessions under Robolectric: a VpnService.Builder shadow that records
 * what the app asks for and, like the system, brings up a VPN network owned by the app as the
 * default network; Network.openConnection routed to a local
 * HTTPS server; and VpnHost, which gives the device internet, installs apps, creates the real
 * DeshiVpnService in ":vpn" with its binder registered for the engine's bind, hands it the intents
 * the app sent, and reports its process death to the app's bound connections.
 */
package ru.elrelin.app.vpn

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.Process
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.net.InetAddress
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService
import ru.elrelin.app.TestHost
import ru.elrelin.app.vpn.engine.VpnProtocol
import ru.elrelin.app.vpn.latency.LatencyProbeService
import ru.elrelin.app.vpn.service.DeshiVpnService

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = record(VpnHost.addresses, "$address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = record(VpnHost.routes, "$address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String) = record(VpnHost.dns, address)

    /** The system refuses a package that is not installed (NameNotFoundException). */
    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder {
        VpnHost.app.packageManager.getApplicationInfo(packageName, 0)
        return record(VpnHost.disallowed, packageName)
    }

    private fun record(list: MutableList<String>, value: String): VpnService.Builder = builder.also { list += value }

    /** The VPN network comes up with the recorded routes and DNS, owned by the app, as default. */
    @Implementation
    fun establish(): ParcelFileDescriptor {
        val vpn = ShadowNetwork.newInstance(ConnectivityManager.TYPE_VPN)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED,
        )
        val link = LinkProperties().apply {
            interfaceName = "tun0"
            for (route in VpnHost.routes) {
                val (address, length) = route.split('/')
                val destination = InetAddress.getByName(address)
                addRoute(RouteInfo(IpPrefix(destination, length.toInt()), destination, "tun0"))
            }
            setDnsServers(VpnHost.dns.map(InetAddress::getByName))
        }
        shadowOf(VpnHost.cm).apply {
            addNetwork(vpn, info)
            setActiveNetworkInfo(info)
            setLinkProperties(vpn, link)
            setNetworkCapabilities(
                vpn,
                NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    .setOwnerUid(Process.myUid()).setAdministratorUids(intArrayOf(Process.myUid())).build(),
            )
        }
        return ParcelFileDescriptor.createPipe()[0]
    }
}

/** Requests for https://host/path reach the local server as https://127.0.0.1:port/host/path. */
@Implements(Network::class)
class ShadowRoutedNetwork : ShadowNetwork() {
    @Implementation
    fun openConnection(url: URL, proxy: Proxy): URLConnection =
        URL("https", "127.0.0.1", VpnHost.ipServerPort, "/" + url.host + url.file).openConnection(proxy)
}

object VpnHost {
    val addresses = CopyOnWriteArrayList<String>()
    val routes = CopyOnWriteArrayList<String>()
    val dns = CopyOnWriteArrayList<String>()
    val disallowed = CopyOnWriteArrayList<String>()
    @Volatile var ipServerPort = 0
    lateinit var service: ServiceController<DeshiVpnService>
    private var startId = 0

    val app get() = RuntimeEnvironment.getApplication()
    val cm: ConnectivityManager get() = app.getSystemService(ConnectivityManager::class.java)!!
    private val component get() = ComponentName(app, DeshiVpnService::class.java)

    /** A new process with internet on cellular, consent and notifications granted, :vpn ready. */
    fun setUp() {
        TestHost.newProcess()
        listOf(addresses, routes, dns, disallowed).forEach { it.clear() }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet(NetworkCapabilities.TRANSPORT_CELLULAR))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).declareComponentUnbindable(ComponentName(app, LatencyProbeService::class.java))
        service = newService()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(observe))
    }

    val observe get() = Intent(app, DeshiVpnService::class.java).setAction(VpnProtocol.OBSERVE)

    /** DeshiVpnService created as Android creates it, in its own ":vpn" process. */
    fun newService(): ServiceController<DeshiVpnService> {
        ShadowApplication.setProcessName("${app.packageName}:vpn")
        return Robolectric.buildService(DeshiVpnService::class.java).create()
            .also { ShadowApplication.setProcessName(app.packageName) }
    }

    fun internet(transport: Int): NetworkCapabilities = NetworkCapabilities.Builder().addTransportType(transport)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED).build()

    /** A launcher app with INTERNET granted. */
    fun installApp(packageName: String, label: String, uid: Int) {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().also {
            it.packageName = packageName
            it.requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            it.requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            it.applicationInfo = ApplicationInfo().also { info ->
                info.packageName = packageName
                info.uid = uid
                info.nonLocalizedLabel = label
            }
        })
        val activity = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Hands the service every intent the app started it with; true when there was one. */
    fun deliverIntents(): Boolean {
        var delivered = false
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return delivered
            // Robolectric lists bind intents here too; Android hands those to onBind.
            if (intent.action == VpnProtocol.OBSERVE) continue
            service.get().onStartCommand(intent, 0, ++startId)
            delivered = true
        }
    }

    /** Once the service has killed its process, Android tells the app's bound connections. */
    fun awaitProcessDeath(rule: ComposeTestRule) {
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ShadowProcess.wasKilled(Process.myPid())
        }
        shadowOf(app).boundServiceConnections.toList().forEach { it.onServiceDisconnected(component) }
    }
}

/** Waits for work of the service's threads, which reaches the app through the main looper. */
fun ComposeTestRule.await(condition: () -> Boolean) =
    waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** The home screen's button, then «Подключить» in its dialog. */
fun ComposeTestRule.confirmConnect() {
    onNodeWithText("Подключить").performClick()
    onNode(hasText("Подключить") and hasAnyAncestor(isDialog())).performClick()
}

/** Connects with consent and notifications already granted. */
fun ComposeTestRule.connect() {
    confirmConnect()
    await { VpnHost.deliverIntents() }
    awaitText("Туннель запущен")
}
