/*
 * Latency, end to end: MainActivity's home list (non-management mode) measures the saved server
 * through LatencyMonitor, LatencyProbeService in its :latency process, the core stand-in and
 * HttpsRouteProbe against a local TLS server at the key's address, and the row shows «123 мс».
 * The host's part: the probe service created in the :latency process with its binder registered
 * for bindService, a validated cellular network, the clock moved while the server answers, and,
 * once the service kills its process, that process's death (the core stops, death recipients fire).
 */
package ru.elrelin.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Binder
import android.os.Process
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import java.net.InetAddress
import java.time.Duration
import kotlin.concurrent.thread
import libXray.LibXray
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSystemClock
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.latency.LatencyMonitor
import ru.elrelin.app.vpn.latency.LatencyProbeService
import ru.elrelin.app.vpn.service.DeshiVpnService

@RunWith(RobolectricTestRunner::class)
class LatencyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestHost.tls.serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val probe = run {
        // Before launch: the saved key, no VPN session, the probe service in its own process.
        TestHost.newProcess()
        ProfileVault.get(app).save(TestHost.wsKey(server.localPort))
        shadowOf(app).declareComponentUnbindable(ComponentName(app, DeshiVpnService::class.java))
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        val mainProcess = Application.getProcessName()
        ShadowApplication.setProcessName("${app.packageName}:latency")
        val service = Robolectric.buildService(LatencyProbeService::class.java).create()
        ShadowApplication.setProcessName(mainProcess)
        val binder = service.get().onBind(Intent(app, LatencyProbeService::class.java))
        val component = ComponentName(app, LatencyProbeService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            NetworkCapabilities.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build(),
        )
        thread(isDaemon = true) {
            server.accept().use { client ->
                val reader = client.getInputStream().bufferedReader()
                while (!reader.readLine().isNullOrEmpty()) Unit
                ShadowSystemClock.advanceBy(Duration.ofMillis(123))
                client.getOutputStream().write("HTTP/1.1 204 No Content\r\n\r\n".toByteArray())
            }
        }
        service to binder as Binder
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = server.close()

    @Test
    fun homeListShowsTheMeasuredLatency() {
        // The monitor unbinds once the probe has replied; Android then unbinds the service, which
        // kills its process, and the host ends that process. (waitUntil alone runs no main-looper work.)
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            val monitor = LatencyMonitor::class.java.name
            shadowOf(app).unboundServiceConnections.any { it.javaClass.name.startsWith(monitor) }
        }
        probe.first.unbind()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        LibXray.invoke("""{"apiVersion":3,"method":"stopXray"}""")
        shadowOf(probe.second).deathRecipients.forEach { it.binderDied() }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("123 мс").fetchSemanticsNodes().isNotEmpty() }
    }
}
