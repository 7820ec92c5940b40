/*
 * Through MainActivity: a typed key validated, saved and shown as the selected server; a
 * rejected and an oversized key with their messages and nothing saved; keys from the clipboard
 * and from a picked file (content URI, a non-UTF-8 file refused); the server list's label,
 * endpoint, flag and «Выбран», «Выбрать» while idle and «Удалить» with its confirm dialog down to
 * the last profile, and a delete that meets an unreadable catalog.
 */
package ru.elrelin.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyAndServersTest : ShellUi() {
    private val saved = "Профиль сохранён. Подключение запускается отдельно с системным VPN-разрешением."

    @Test
    fun typedKeyIsCheckedSavedAndSelected() {
        start()
        click("У меня есть ключ")
        type("vless://bad")
        click("Добавить профиль")
        see("Нужен ключ вида vless://UUID@адрес:порт?…")
        type("x".repeat(16385))
        see("Слишком большой ключ. Максимальный размер — 16 КБ.")
        assertNull(vault.loadCatalog())
        val key = TestHost.wsKey(name = "Germany")
        type(key)
        click("Добавить профиль")
        see(saved)
        assertEquals(key, vault.load())
        click("Назад")
        see("Germany")
        see("Выбран")
    }

    @Test
    fun pastedAndPickedKeysAreSaved() {
        start()
        click("У меня есть ключ")
        val pasted = TestHost.wsKey(name = "Finland")
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("key", " $pasted\n"))
        click("Вставить")
        click("Добавить профиль")
        see(saved)
        assertEquals(pasted, vault.load())
        fun pick(bytes: ByteArray) {
            val uri = Uri.parse("content://keys/${bytes.size}")
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
            click("Файл")
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        }
        val unreadable = "Файл не прочитан. Нужен UTF-8 файл с одним VLESS-ключом до 16 КБ."
        pick(byteArrayOf(-1, 0x41))
        see(unreadable)
        val picked = TestHost.realityKey()
        pick("\uFEFF$picked\n".toByteArray())
        // The file's key, once read, replaces the field and clears the earlier message.
        ui.waitUntil(10_000) { nodes(unreadable).fetchSemanticsNodes().isEmpty() }
        click("Добавить профиль")
        ui.waitUntil(10_000) { vault.load() == picked }
    }

    @Test
    fun serversAreListedSelectedAndDeleted() {
        val germany = TestHost.wsKey(port = 1001, name = "Germany")
        start(germany, TestHost.realityKey(port = 1002))
        click("Серверы")
        see("Germany")
        see("127.0.0.1:1001")
        see("Выбран")
        ui.onNodeWithContentDescription("Флаг Германия").assertTextEquals("\uD83C\uDDE9\uD83C\uDDEA")
        click("Выбрать")
        see("Переключение на Germany…")
        click("Понятно")
        assertEquals(germany, vault.load())
        // A delete that meets an unreadable catalog leaves the list and the stored data as they were.
        val catalog = File(app.noBackupFilesDir, "profile_catalog.bin")
        val stored = catalog.readBytes()
        catalog.writeBytes(ByteArray(stored.size))
        click("Удалить", 1)
        ui.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        see("Не удалось удалить профиль; данные не изменены.")
        click("Понятно")
        catalog.writeBytes(stored)
        click("Удалить", 1)
        see("Удалить серверный профиль?")
        ui.onNode(hasText("Удалить") and hasAnyAncestor(isDialog())).performClick()
        see("Профиль удалён")
        click("Понятно")
        assertEquals(listOf(germany), vault.loadCatalog()!!.entries.map { it.uri })
        gone("Netherlands")
        gone("Удалить")
    }
}
