/*
 * Rules the VPN session rests on: AndroidVpnEngine's handling of status messages from the :vpn process
 * (bad fields dropped or cleared, a lost binding), NetworkRecoveryPolicy's choice of network,
 * ServerSwitchPolicy's gates, VpnStateTransitions, VpnTrafficCounter across core restarts and
 * VpnSessionClock's timer text.
 */
package ru.elrelin.app.vpn.engine

import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.SystemClock
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import ru.elrelin.app.TestHost
import ru.elrelin.app.vpn.service.DeshiVpnService

@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    @Before
    fun setUp() = TestHost.newProcess()

    @Test
    fun engineDropsOrClearsBadStatusFields() {
        val app = RuntimeEnvironment.getApplication()
        val component = ComponentName(app, DeshiVpnService::class.java)
        // The service's end of the channel, as the :vpn process would hold it.
        var replyTo: Messenger? = null
        // The handler keeps the replyTo of the last message the engine sends to the service, so by
        // the time the looper is idled below it holds the engine's end; send() relies on it, and
        // replyTo!! throws if nothing arrived.
        val service = Messenger(Handler(Looper.getMainLooper()) { replyTo = it.replyTo; true })
        // Robolectric hands this binder to any bindService call for DeshiVpnService, which stands
        // in for the :vpn process.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.binder)
        val engine = AndroidVpnEngine.get(app)
        engine.observeExisting()
        shadowOf(Looper.getMainLooper()).idle()
        // Moving the fake clock 10 s ahead makes now large enough that now - 5 is still a positive
        // start time.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        val now = SystemClock.elapsedRealtime()
        // Each call packs phase and fields (Long values as longs, all others as strings) into one
        // STATUS message, delivers it through replyTo, idles the main looper and returns whatever
        // status the engine now publishes.
        fun send(phase: String, vararg fields: Pair<String, Any>, traffic: Bundle? = null): VpnStatus {
            val data = Bundle().apply {
                putString("phase", phase)
                for ((key, value) in fields) if (value is Long) putLong(key, value) else putString(key, value as String)
                traffic?.let { putBundle("traffic", it) }
            }
            replyTo!!.send(Message.obtain(null, VpnProtocol.STATUS).apply { this.data = data })
            shadowOf(Looper.getMainLooper()).idle()
            return engine.status.value
        }
        // tx_rate is always the negation of rate, so every transmit rate sent here is negative;
        // with rate 2.5 it is -2.5.
        fun traffic(rx: Long, tx: Long, at: Long, rate: Double) = Bundle().apply {
            putLong("rx", rx); putLong("tx", tx); putLong("sample_at", at); putDouble("rx_rate", rate); putDouble("tx_rate", -rate)
        }

        val good = send("CONNECTED", "started_at_elapsed" to now - 5, "local_profile_id" to "p1", traffic = traffic(10, 20, now, 2.5))
        // All fields are kept except the negative transmit rate, which becomes null.
        assertEquals(VpnStatus(VpnPhase.CONNECTED, null, now - 5, VpnStatistics(10, 20, now, 2.5, null), "p1"), good)
        // An unknown phase drops the whole message: the status stays equal to good even though its
        // failure code is valid.
        assertEquals(good, send("NO_SUCH_PHASE", "failure" to "START_FAILED"))
        // This message keeps its phase but clears each bad field: an unknown failure, a start time
        // one ms in the future, a negative transmit total. The profile id is absent, so it is null
        // too.
        val bad = send("CONNECTED", "failure" to "BOGUS", "started_at_elapsed" to now + 1, traffic = traffic(10, -1, now, 1.0))
        assertEquals(VpnStatus(VpnPhase.CONNECTED), bad)
        // A sample stamped one ms after now makes statistics null.
        assertNull(send("CONNECTED", "started_at_elapsed" to 0L, traffic = traffic(1, 1, now + 1, 1.0)).statistics)
        // A NaN rate clears only that rate; the byte totals survive.
        assertEquals(null, send("CONNECTED", traffic = traffic(1, 1, now, Double.NaN)).statistics!!.receiveBytesPerSecond)
        assertEquals(VpnFailure.NO_PROFILE, send("ERROR", "failure" to "NO_PROFILE").failure)

        // The status goes back to CONNECTED first, so the ERROR seen after the disconnect comes
        // from the lost binding. single() also checks that exactly one connection is bound.
        send("CONNECTED")
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(component)
        assertEquals(VpnStatus(VpnPhase.ERROR, VpnFailure.NATIVE_UNAVAILABLE), engine.status.value)
    }

    @Test
    fun recoveryPrefersValidatedWifiAndKeepsCurrent() {
        fun pick(current: String?, vararg candidates: NetworkRecoveryPolicy.Candidate<String>) =
            NetworkRecoveryPolicy.select(candidates.toList(), current)
        val cell = NetworkRecoveryPolicy.Candidate("cell", wifi = false, validated = true)
        val home = NetworkRecoveryPolicy.Candidate("home", wifi = true, validated = true)
        val cafe = NetworkRecoveryPolicy.Candidate("cafe", wifi = true, validated = true)
        val portal = NetworkRecoveryPolicy.Candidate("portal", wifi = true, validated = false)
        // A validated Wi-Fi wins over the current validated cellular network.
        assertEquals("home", pick("cell", cell, home))
        // Between two validated Wi-Fi networks the current one is kept, even though home is listed
        // first.
        assertEquals("cafe", pick("cafe", home, cafe))
        // An unvalidated Wi-Fi loses to validated cellular even when it is current.
        assertEquals("cell", pick("portal", portal, cell))
        // With no validated candidate the result is null.
        assertNull(pick("cell", portal))
    }

    @Test
    fun switchAndStateGates() {
        assertTrue(ServerSwitchPolicy.validId("a".repeat(64)))
        // Rejected cases: empty, 65 characters, a space, a path with dots and slashes, and
        // non-Latin letters.
        for (id in listOf("", "a".repeat(65), "a b", "../x", "ид")) assertFalse(id, ServerSwitchPolicy.validId(id))
        assertTrue(ServerSwitchPolicy.canRequest(VpnPhase.CONNECTING))
        assertFalse(ServerSwitchPolicy.canRequest(VpnPhase.DISCONNECTED))
        // Applying is refused while CONNECTING, even though requesting is allowed in that phase.
        assertFalse(ServerSwitchPolicy.canApply(VpnPhase.CONNECTING, stopping = false))
        assertFalse(ServerSwitchPolicy.canApply(VpnPhase.CONNECTED, stopping = true))

        val running = VpnStatus(VpnPhase.RECONNECTING, null, 5, VpnStatistics(1, 2, 3), "p1")
        // From RECONNECTING, a core start keeps none of the start time, statistics or profile id.
        assertEquals(VpnStatus(VpnPhase.TUNNEL_STARTED_UNVERIFIED), VpnStateTransitions.coreStarted(running))
        // The core starting while already CONNECTED counts as a failed start.
        assertEquals(
            VpnStatus(VpnPhase.ERROR, VpnFailure.START_FAILED),
            VpnStateTransitions.coreStarted(VpnStatus(VpnPhase.CONNECTED)),
        )
        // Process death while DISCONNECTING yields the default status, but an existing ERROR is
        // kept unchanged.
        assertEquals(VpnStatus(), VpnStateTransitions.remoteProcessDied(VpnStatus(VpnPhase.DISCONNECTING)))
        val failed = VpnStatus(VpnPhase.ERROR, VpnFailure.NO_PROFILE)
        assertEquals(failed, VpnStateTransitions.remoteProcessDied(failed))
        assertFalse(VpnStateTransitions.canStart(VpnPhase.CONNECTING))
    }

    @Test
    fun trafficTotalsSurviveCoreRestarts() {
        val counter = VpnTrafficCounter()
        // The first sample has no earlier one, so it carries no rates.
        assertEquals(VpnStatistics(1_000, 500, 1_000), counter.sample(1_000, 500, 1_000))
        // The receive rate is (6000 - 1000) bytes over (3000 - 1000) ms, which is 2500 B/s. The
        // unchanged transmit total gives 0.0.
        assertEquals(VpnStatistics(6_000, 500, 3_000, 2_500.0, 0.0), counter.sample(6_000, 500, 3_000))
        counter.coreRestarted()
        // After a restart the core's new counts are added to the old totals: 6000 + 200 and 500 +
        // 100. There are again no rates.
        assertEquals(VpnStatistics(6_200, 600, 4_000), counter.sample(200, 100, 4_000))
        // A counter that went down without a restart call is a reset core: its value counts whole.
        assertEquals(VpnStatistics(6_250, 600, 5_000, 50.0, 0.0), counter.sample(50, 100, 5_000))
        // 6250 + (MAX - 50) would overflow, so the total is held at Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, counter.sample(Long.MAX_VALUE, 100, 6_000).receivedBytes)
        assertThrows(IllegalArgumentException::class.java) { counter.sample(-1, 0, 7_000) }

        // 90_061_001 - 1 = 90_061_000 ms, which is 25 h 1 min 1 s. Hours do not wrap at 24.
        assertEquals("25:01:01", VpnSessionClock.format(VpnSessionClock.elapsedMillis(1, 90_061_001)))
        // A second argument earlier than the first gives the placeholder.
        assertEquals("--:--:--", VpnSessionClock.format(VpnSessionClock.elapsedMillis(5_000, 4_000)))
    }
}
