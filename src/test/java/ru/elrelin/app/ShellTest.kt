/*
 * The shell through MainActivity: a secure, themed start with the VPN control and,
 * with no profile, the ways to add one; every place reached with the app's own buttons and left
 * with «Назад» or the system back; the notice dialog.
 */
package ru.elrelin.app

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Three Robolectric tests built on ShellUi's helpers, each calling start() with no keys, so
 * MainActivity opens over an empty vault with both services unbindable. Every step finds its
 * target by visible Russian text: see waits for a text, gone asserts that no node shows it, click
 * waits, scrolls and then clicks, and pressBack goes through the activity's back dispatcher. In
 * the navigation test each step depends on the screen the previous one left, so inserting or
 * removing a click shifts every later assertion.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTest : ShellUi() {
    @Test
    fun startsSecureAndThemedWithTheWaysToAddAProfile() {
        start()
        // Masking the window flags with FLAG_SECURE is non-zero only when that bit is set,
        // whatever other flags the window carries.
        assertNotEquals(0, activity.window.attributes.flags and FLAG_SECURE)
        // The theme is read from the activity's manifest info, so this checks the declared theme
        // rather than what the window resolved at runtime.
        assertEquals(
            R.style.Theme_ElreLin,
            activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource,
        )
        listOf("Подключить", "Открыть приложение", "Открыть Telegram-бота", "У меня есть ключ").forEach(::see)
        // With no profile saved, the management entry must be absent from the tree entirely, not
        // just off screen.
        gone("Управление профилями и подпиской")
    }

    @Test
    fun reachesEachPlaceAndComesBack() {
        start()
        click("У меня есть ключ")
        see("Добавить профиль")
        // System back from the add-profile screen returns to the home screen that offers the key
        // options.
        pressBack()
        see("У меня есть ключ")
        gone("Добавить профиль")
        click("Открыть приложение")
        gone("У меня есть ключ")
        click("Активировать подписку")
        // «Отмена» only dismisses the activation step; «Назад» then leaves the screen.
        click("Отмена")
        click("Назад")
        click("Управление профилями и подпиской")
        click("Добавить сервер")
        see("Добавить профиль")
        // The two presses of «Назад» unwind add-server and then profile management.
        click("Назад")
        click("Назад")
        see("Активировать подписку")
        // The import entry is absent before «Серверы» is chosen, which proves that the tab switch
        // brings it in.
        gone("Импорт HTTPS-подписки")
        click("Серверы")
        see("Импорт HTTPS-подписки")
        click("Настройки")
        click("Настроить исключения")
        see("Приложения вне VPN")
        pressBack()
        click("О приложении")
        see("Контакт: privacy@developer.example")
        pressBack()
        click("Политика конфиденциальности")
        see("Локальные профили")
        click("Назад")
        click("Поддержка")
        // The same about screen is reached from Support as well as from Settings.
        click("О приложении и разработчике")
        see("Контакт: privacy@developer.example")
        click("Назад")
        click("Политика конфиденциальности")
        click("Назад")
        see("Компонент Xray")
        pressBack()
        see("Активировать подписку")
        click("Поддержка")
        click("Главная")
        see("Активировать подписку")
    }

    @Test
    fun noticeDialogShowsAndCloses() {
        start()
        // With no key saved, «Подключить» opens this notice instead of starting a connection.
        click("Подключить")
        see("VPN DESHI")
        see("Сначала импортируйте собственный VLESS-ключ.")
        click("Понятно")
        gone("VPN DESHI")
    }
}
