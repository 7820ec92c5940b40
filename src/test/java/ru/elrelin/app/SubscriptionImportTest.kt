/*
 * Through MainActivity: «Импорт HTTPS-подписки» fetches a local HTTPS server's VLESS links
 * (base64 body), which replace the earlier subscription profiles while local keys stay, and lists
 * them (only local keys offer «Удалить»); an http:// address is refused before any request; a
 * body without links and a redirect show the error text and keep the old data.
 */
package ru.elrelin.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.sun.net.httpserver.HttpsServer
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.elrelin.app.TestHost.reply

/**
 * Drives the subscription import through the UI against an HTTPS server that TestHost starts when
 * the class is built, so url() is valid in every test. The vault is seeded before start() launches
 * MainActivity. Each test then types an address into the only text field and reads both the screen
 * and the stored catalog to confirm what changed.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionImportTest : ShellUi() {
    private val links = listOf(TestHost.wsKey(1003, "Sweden"), TestHost.realityKey(1004, "Finland"))
    /**
     * The server routes by path: /sub serves the two links joined by newlines and base64-encoded,
     * /moved answers 302 pointing back to /sub, and any other path, such as /empty, returns text
     * that contains no link.
     */
    private val server: HttpsServer = TestHost.httpsServer { exchange ->
        when (exchange.requestURI.path) {
            "/sub" -> exchange.reply(200, Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray()))
            "/moved" -> exchange.apply { responseHeaders.add("Location", url("/sub")) }.reply(302, "")
            else -> exchange.reply(200, "no profiles here")
        }
    }
    private val local = TestHost.wsKey(1001, "Germany")

    /**
     * The server listens on an ephemeral port, so every address is built from its bound port.
     */
    private fun url(path: String) = "https://127.0.0.1:${server.address.port}$path"

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun importReplacesTheSubscriptionProfiles() {
        // One local key plus an older subscription with its own URL: the import must replace «Old»
        // and keep «Germany».
        vault.save(local)
        vault.importSubscription(listOf(TestHost.wsKey(1009, "Old")), "https://old.example/sub")
        start()
        click("Серверы")
        see("Old")
        click("Импорт HTTPS-подписки")
        type(url("/sub"))
        // The host preview appears only once the typed address is accepted; the http case below
        // checks that it is absent.
        see("Будет запрошен хост: 127.0.0.1")
        click("Запросить и сохранить")
        see("Профили подписки сохранены. Выберите сервер для подключения.")
        click("Понятно")
        listOf("Germany", "Sweden", "Finland").forEach(::see)
        gone("Old")
        // Only the local key offers «Удалить», so exactly one such node is expected.
        nodes("Удалить").assertCountEquals(1)
        val catalog = vault.loadCatalog()!!
        // Local entries come first, followed by the subscription links in the order they were
        // served, and the new URL replaces the old one.
        assertEquals(listOf(local) + links, catalog.entries.map { it.uri })
        assertEquals(url("/sub"), catalog.subscriptionUrl)
    }

    @Test
    fun refusedUrlAndFailedFetchesKeepTheOldData() {
        start(local)
        click("Серверы")
        click("Импорт HTTPS-подписки")
        // An http address keeps the submit button disabled and shows no host preview, so no
        // request can be sent.
        type("http://127.0.0.1:${server.address.port}/sub")
        ui.onNodeWithText("Запросить и сохранить").assertIsNotEnabled()
        gone("Будет запрошен хост: 127.0.0.1")
        // Both a body with no links and a redirect must fail in the same way: two error texts
        // appear, the catalog still holds only the local key, and no subscription URL is recorded.
        for (path in listOf("/empty", "/moved")) {
            type(url(path))
            click("Запросить и сохранить")
            see("Не удалось обновить профили; прежние данные сохранены.")
            see("Не удалось импортировать подписку. Проверьте ссылку, сеть и формат профилей; прежние данные сохранены.")
            click("Понятно")
            assertEquals(listOf(local), vault.loadCatalog()!!.entries.map { it.uri })
            assertNull(vault.loadCatalog()!!.subscriptionUrl)
        }
        see("Germany")
    }
}
