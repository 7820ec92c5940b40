/*
 * From MainActivity: while connected, «Проверить IP через VPN» → «Проверить» runs
 * VpnNetworkProbe on the app's own VPN network (brought up by the Builder shadow with the routes
 * and DNS the service asked for) and reports the routes, the DNS and the exit addresses; the
 * ipify stand-in, a local HTTPS server, answers IPv4 with an address and IPv6 with HTTP 503, which
 * shows as that family's failure text.
 */
package ru.elrelin.app.vpn

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.elrelin.app.MainActivity
import ru.elrelin.app.TestHost
import ru.elrelin.app.TestHost.reply
import ru.elrelin.app.security.ProfileVault

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowRoutedNetwork::class])
class IpCheckTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var ipify: HttpsServer

    @Before
    fun setUp() {
        VpnHost.setUp()
        ipify = TestHost.httpsServer { exchange ->
            if (exchange.requestURI.path == "/api.ipify.org") exchange.reply(200, """{"ip":"203.0.113.7"}""")
            else exchange.reply(503, "")
        }
        VpnHost.ipServerPort = ipify.address.port
    }

    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        scenario.close()
        VpnHost.service.destroy()
        ipify.stop(0)
    }

    @Test
    fun ipCheckReportsLocallyServedAddress() {
        ProfileVault.get(VpnHost.app).save(TestHost.wsKey())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.awaitText("Отключено")
        rule.connect()

        rule.onNodeWithText("Поддержка").performClick()
        rule.onNodeWithText("Проверить IP через VPN").performScrollTo().performClick()
        rule.onNode(hasText("Проверить") and hasAnyAncestor(isDialog())).performClick()
        rule.awaitText("IPv4 выхода: 203.0.113.7")
        rule.awaitText("IPv6 выхода: сервис не вернул успешный ответ")
        rule.awaitText("Маршрут IPv4: есть")
        rule.awaitText("Маршрут IPv6: есть")
        rule.awaitText("DNS для TUN: настроен", substring = true)
    }
}
