/*
 * Error paths and guards of DeshiVpnService's start, driven with intents as Android drives it and
 * observed as a bound client sees its statuses: no consent and no internet network end with their
 * failure codes, a saved bypass package that is no longer installed does not fail the start, a
 * repeated start intent leaves the running core alone, and a switch intent to a service that never
 * entered the foreground ends it.
 */
package ru.elrelin.app.vpn.service

import android.content.Intent
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.util.concurrent.CopyOnWriteArrayList
import libXray.LibXray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.elrelin.app.TestHost
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.ShadowVpnBuilder
import ru.elrelin.app.vpn.VpnHost
import ru.elrelin.app.vpn.engine.VpnProtocol
import ru.elrelin.app.vpn.routing.AppBypassStore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ServiceStartRulesTest {
    @Before
    fun setUp() {
        VpnHost.setUp()
        ProfileVault.get(VpnHost.app).save(TestHost.wsKey())
    }

    /** Sends [actions] to a new service and returns the statuses it published, as "PHASE/FAILURE". */
    private fun session(vararg actions: String, until: (List<String>) -> Boolean): List<String> {
        val service = VpnHost.newService()
        val statuses = CopyOnWriteArrayList<String>()
        val client = Messenger(Handler(Looper.getMainLooper()) {
            statuses += "${it.data.getString("phase")}/${it.data.getString("failure")}"
            true
        })
        Messenger(service.get().onBind(VpnHost.observe)).send(Message.obtain(null, VpnProtocol.REGISTER).apply { replyTo = client })
        // Registered before the first action, so the service's worker alone sends what follows.
        shadowOf(Looper.getMainLooper()).idle()
        actions.forEachIndexed { id, action ->
            service.get().onStartCommand(Intent(VpnHost.app, DeshiVpnService::class.java).setAction(action), 0, id)
        }
        val deadline = System.currentTimeMillis() + 10_000
        while (!until(statuses) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        service.destroy()
        return statuses
    }

    private fun ended(statuses: List<String>) = statuses.any { it.startsWith("ERROR") || it.startsWith("DISCONNECTING") }

    @Test
    fun startFailuresCarryTheirCodes() {
        ShadowVpnService.setPrepareResult(Intent())
        assertEquals("ERROR/PERMISSION_REQUIRED", session(VpnProtocol.START, until = ::ended).last())
        ShadowVpnService.setPrepareResult(null)
        val noInternet = NetworkCapabilities.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR).build()
        shadowOf(VpnHost.cm).setNetworkCapabilities(VpnHost.cm.activeNetwork, noInternet)
        assertEquals("ERROR/NO_UNDERLYING_NETWORK", session(VpnProtocol.START, until = ::ended).last())
    }

    @Test
    fun staleBypassEntryAndRepeatedStartKeepTheSession() {
        AppBypassStore(VpnHost.app).save(setOf("gone.app"))
        val statuses = session(VpnProtocol.START, VpnProtocol.START) { statuses ->
            "TUNNEL_STARTED_UNVERIFIED/null" in statuses && statuses.size >= 5 || statuses.any { it.startsWith("ERROR") }
        }
        assertEquals("TUNNEL_STARTED_UNVERIFIED/null", statuses.last())
        assertTrue(VpnHost.disallowed.isEmpty())
        assertTrue(LibXray.invoke("""{"method":"getXrayState"}""").contains("\"running\":true"))
    }

    @Test
    fun switchIntentEndsServiceThatNeverStarted() {
        assertEquals("DISCONNECTING/null", session(VpnProtocol.SWITCH, until = ::ended).last())
    }
}
