/*
 * Through MainActivity: the Xray version from the core stand-in and the licence notices
 * of R.raw.native_notices; the fuller privacy policy; «Удалить все локальные профили» with its
 * confirm dialog, after which home offers the ways to add a key again; the about screen, the mail
 * and bot intents, and the notice when no app handles a link.
 */
package ru.elrelin.app

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportTest : ShellUi() {
    @Test
    fun showsCoreVersionAndNotices() {
        start()
        click("Поддержка")
        click("Показать версию Xray")
        see("Xray 0.0.0-stand-in")
        click("Посмотреть реестр лицензий")
        val notices = app.resources.openRawResource(R.raw.native_notices).reader().use { it.readText() }
        see(notices)
        click("Закрыть")
        gone(notices)
    }

    @Test
    fun showsTheFullerPrivacyPolicy() {
        start()
        click("Настройки")
        click("Политика конфиденциальности")
        see("VPN-DESHI • Редакция от 16 ноября 2026 года")
        listOf("Импорт HTTPS-подписки", "Пинг серверов", "Telegram, почта и сторонние сервисы").forEach(::see)
    }

    @Test
    fun deletesAllLocalProfilesAfterConfirming() {
        start()
        click("У меня есть ключ")
        type(TestHost.wsKey())
        click("Добавить профиль")
        click("Назад")
        gone("У меня есть ключ")
        click("Настройки")
        click("Удалить все локальные профили")
        click("Отмена")
        assertNotNull(vault.loadCatalog())
        click("Удалить все локальные профили")
        see("Удалить все локальные профили?")
        click("Удалить")
        see("Локальный профиль удалён.")
        click("Понятно")
        assertNull(vault.loadCatalog())
        click("Главная")
        see("У меня есть ключ")
    }

    @Test
    fun aboutScreenAndLinksOpenMailAndBot() {
        start()
        click("Настройки")
        click("О приложении")
        see("Разработчик: Иванов Пётр Сергеевич")
        click("Основной Telegram-бот")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(Uri.parse(TELEGRAM_BOT_URL), it.data)
        }
        click("Назад")
        click("Поддержка")
        click("Написать разработчику")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals(Uri.parse("mailto:privacy@developer.example"), it.data)
        }
        shadowOf(app).checkActivities(true)
        click("Написать разработчику")
        see("Не найдено почтовое приложение. Адрес разработчика: privacy@developer.example")
    }
}
