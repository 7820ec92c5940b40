/*
 * Shared start of the shell tests: a new app process with no VPN or latency session (both services
 * unbindable, the host's part), keys saved before MainActivity starts, and helpers that wait for a
 * text, scroll to it and click the app's own buttons.
 */
package ru.elrelin.app

import android.app.Application
import android.content.ComponentName
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.elrelin.app.security.ProfileVault
import ru.elrelin.app.vpn.awaitText
import ru.elrelin.app.vpn.latency.LatencyProbeService
import ru.elrelin.app.vpn.service.DeshiVpnService

abstract class ShellUi {
    @get:Rule
    val ui = createEmptyComposeRule()
    val app: Application = RuntimeEnvironment.getApplication()
    val vault: ProfileVault get() = ProfileVault.get(app)
    lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun newProcess() {
        TestHost.newProcess()
        for (service in listOf(DeshiVpnService::class.java, LatencyProbeService::class.java)) {
            shadowOf(app).declareComponentUnbindable(ComponentName(app, service))
        }
    }

    /** Saves [keys] (the last one selected), starts MainActivity and waits for the home screen. */
    fun start(vararg keys: String) {
        keys.forEach(vault::save)
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        see("Отключено")
    }

    /** The activity ends with its test, so no screen of an earlier test stays among the roots. */
    @After
    fun finish() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun nodes(text: String) = ui.onAllNodesWithText(text)

    fun see(text: String) = ui.awaitText(text)

    fun gone(text: String) = nodes(text).assertCountEquals(0)

    /** Clicks the [index]th node showing [text], scrolled into view where it sits in a scroll. */
    fun click(text: String, index: Int = 0) {
        see(text)
        nodes(text)[index].apply { runCatching { performScrollTo() } }.performClick()
        ui.waitForIdle()
    }

    fun type(text: String) {
        ui.onNode(hasSetTextAction()).apply { performTextClearance() }.performTextInput(text)
    }

    fun pressBack() {
        activity.onBackPressedDispatcher.onBackPressed()
        ui.waitForIdle()
    }
}
