/*
 * From MainActivity, with the real DeshiVpnService driven as Android drives it (VpnHost):
 * connect through the dialog, the notification permission and the VPN consent to «Туннель запущен»
 * with the timer and traffic figures, then disconnect with the button to «Отключено»; a start whose
 * profile is gone shows the service's NO_PROFILE text; «Серверы» reads the list again once the
 * session reports its profile, after a read that failed; a switch while connected selects the other
 * profile in the vault and moves the home list's «Выбран» to it; a new validated Wi-Fi network
 * restarts the core, and the notification's «Отключить» ends that session.
 */
package ru.elrelin.app.vpn

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService
import ru.elrelin.app.MainActivity
import ru.elrelin.app.TestHost
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.engine.AndroidVpnEngine
import ru.elrelin.app.vpn.engine.VpnPhase

/**
 * ShadowVpnBuilder records addresses, routes and DNS and makes establish bring up a VPN network.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * A getter, so each use calls ProfileVault.get with the current application.
     */
    private val vault get() = ProfileVault.get(VpnHost.app)

    @Before
    fun setUp() = VpnHost.setUp()

    /**
     * Nullable, so tearDown still works when a test fails before launch.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun tearDown() {
        scenario?.close()
        VpnHost.service.destroy()
    }

    /**
     * Stores the scenario for tearDown, then blocks until the home screen shows «Отключено».
     */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { scenario = it; rule.awaitText("Отключено") }

    @Test
    fun connectsThroughConsentThenDisconnects() {
        vault.save(TestHost.wsKey(name = "Germany"))
        // With notifications denied, connecting must first request POST_NOTIFICATIONS.
        shadowOf(VpnHost.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val consent = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
        // A non-null prepare result makes the app launch this consent activity for a result before
        // the service can start.
        ShadowVpnService.setPrepareResult(consent)
        val scenario = launch()
        rule.confirmConnect()
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Exactly one permission, POST_NOTIFICATIONS, was requested.
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            shadowOf(VpnHost.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            // Robolectric shows no permission dialog, so the grant and its result are delivered by
            // hand.
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED),
            )
        }
        rule.waitForIdle()
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            assertEquals(consent.component, started.intent.component)
            // The prepare result is cleared before RESULT_OK, so a later prepare call finds
            // consent already given.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        }
        // deliverIntents returns true once the service has received a start intent; await idles
        // the main looper between tries.
        rule.await { VpnHost.deliverIntents() }
        rule.awaitText("Туннель запущен")
        assertEquals(listOf("10.111.0.2/32", "fd76:706e:6465::2/128"), VpnHost.addresses)
        assertEquals(listOf("0.0.0.0/0", "::/0"), VpnHost.routes)
        rule.awaitText("За сессию", substring = true)
        // After 65 seconds the timer reads 00:01:05, so its content description contains "00:01:".
        ShadowSystemClock.advanceBy(Duration.ofSeconds(65))
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasContentDescription("Время туннеля 00:01:", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }

        rule.onNodeWithText("Отключить").performClick()
        rule.await { VpnHost.deliverIntents() }
        // The service kills its process after stopping; awaitProcessDeath then disconnects the
        // bound connections as Android would.
        VpnHost.awaitProcessDeath(rule)
        rule.awaitText("Отключено")
        // A clean stop leaves no text containing «Ошибка».
        assertTrue(rule.onAllNodesWithText("Ошибка", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun startWithoutStoredProfileShowsServiceFailure() {
        vault.save(TestHost.wsKey())
        launch()
        rule.awaitText("Ваши серверы")
        // The profile is deleted after launch, so the home screen had one to offer but the service
        // finds none when started.
        vault.delete()
        rule.confirmConnect()
        rule.await { VpnHost.deliverIntents() }
        rule.awaitText("Сохранённый профиль не найден.")
        rule.awaitText("Ошибка подключения")
    }

    @Test
    fun serverListReadsAgainWhenTheSessionReportsItsProfile() {
        vault.save(TestHost.wsKey())
        launch()
        rule.confirmConnect()
        // «Серверы» opened while the catalog can't be read shows the read error; once the session
        // reports its profile, the list is read again and shown.
        val catalog = File(VpnHost.app.noBackupFilesDir, "profile_catalog.bin")
        val stored = catalog.readBytes()
        // Same length, every byte zero; the read of the profile catalog then fails, and the screen
        // shows the read error.
        catalog.writeBytes(ByteArray(stored.size))
        rule.onNodeWithText("Серверы").performClick()
        rule.awaitText("Не удалось прочитать профили. Данные не удалены.")
        // The bytes are restored before the start intent reaches the service, so the read that
        // follows the session's profile report succeeds.
        catalog.writeBytes(stored)
        rule.await { VpnHost.deliverIntents() }
        rule.awaitText("Ваши серверы")
    }

    @Test
    fun switchWhileConnectedSelectsOtherProfile() {
        vault.save(TestHost.realityKey(port = 1002, name = "Netherlands"))
        // The id is read right after the Netherlands save, before Germany is added.
        val netherlands = vault.loadCatalog()!!.selectedId
        vault.save(TestHost.wsKey(port = 1001, name = "Germany"))
        launch()
        rule.connect()
        // onNodeWithText requires a single «Переключиться», shown on the row of the profile that
        // is not selected.
        rule.onNodeWithText("Переключиться").performScrollTo().performClick()
        rule.await { VpnHost.deliverIntents() }
        // Waits until the engine's status reports Netherlands as its active profile, not just
        // until the intent has been delivered.
        rule.await { AndroidVpnEngine.get(VpnHost.app).status.value.activeProfileId == netherlands }
        assertEquals(netherlands, vault.loadCatalog()!!.selectedId)
        rule.awaitText("Переключение на Netherlands…")
        // Right after the switch the phase is TUNNEL_STARTED_UNVERIFIED.
        assertEquals(VpnPhase.TUNNEL_STARTED_UNVERIFIED, AndroidVpnEngine.get(VpnHost.app).status.value.phase)
        // The home list follows the engine's active profile: «Выбран» and «Переключиться» trade rows.
        rule.waitUntil(10_000) {
            rule.onAllNodes(hasText("Выбран") and hasAnySibling(hasText("Netherlands"))).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNode(hasText("Переключиться") and hasAnySibling(hasText("Germany"))).assertExists()
        // onNode fails unless exactly one node reads «Выбран», so Germany no longer holds it.
        rule.onNode(hasText("Выбран")).assertExists()
    }

    @Test
    fun newWifiNetworkRestartsCoreThenNotificationStops() {
        vault.save(TestHost.wsKey())
        launch()
        rule.connect()
        // A thread-safe list, because the status collector can append from another thread while
        // await reads it.
        val phases = CopyOnWriteArrayList<VpnPhase>()
        // Unconfined starts collecting at once in the caller, so the phase before the network
        // change is recorded too.
        val watch = CoroutineScope(Dispatchers.Unconfined)
        watch.launch { AndroidVpnEngine.get(VpnHost.app).status.collect { phases += it.phase } }
        val wifi = ShadowNetwork.newInstance(42)
        // The new Wi-Fi network has the internet, not-VPN and validated capabilities that
        // internet() gives.
        shadowOf(VpnHost.cm).setNetworkCapabilities(wifi, VpnHost.internet(NetworkCapabilities.TRANSPORT_WIFI))
        // Each registered network callback hears onAvailable, as the system would announce the
        // network.
        shadowOf(VpnHost.cm).networkCallbacks.forEach { it.onAvailable(wifi) }
        rule.await {
            val reconnecting = phases.indexOf(VpnPhase.RECONNECTING)
            // A TUNNEL_STARTED_UNVERIFIED must come after the first RECONNECTING, showing the core
            // restarted rather than only dropped.
            reconnecting >= 0 && VpnPhase.TUNNEL_STARTED_UNVERIFIED in phases.drop(reconnecting)
        }
        // Cancelling the collector keeps it from outliving the test.
        watch.cancel()
        rule.awaitText("Туннель запущен")

        // single() fails unless the last foreground notification has exactly one action titled
        // «Отключить».
        val stop = shadowOf(VpnHost.service.get()).lastForegroundNotification.actions.single { it.title == "Отключить" }
        // The pending intent becomes a started-service intent, which deliverIntents hands to the
        // service on the next line.
        stop.actionIntent.send()
        rule.await { VpnHost.deliverIntents() }
        VpnHost.awaitProcessDeath(rule)
        rule.awaitText("Отключено")
    }
}
