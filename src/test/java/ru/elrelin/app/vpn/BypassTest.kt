/*
 * From MainActivity: «Настроить исключения» lists the launcher apps with INTERNET, the
 * search narrows them (matchesBypassApp's «сбер» alias), a tap selects the app's whole uid group,
 * «Сохранить исключения» stores it, an unsaved change asks before leaving and is dropped, and the
 * next connect hands exactly the saved packages to addDisallowedApplication (Builder shadow).
 */
package ru.elrelin.app.vpn

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.elrelin.app.MainActivity
import ru.elrelin.app.TestHost
import ru.elrelin.app.security.ProfileVault

/**
 * Runs under Robolectric with ShadowVpnBuilder, so addDisallowedApplication records into
 * VpnHost.disallowed and first calls getApplicationInfo, which passes only for installed packages.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class BypassTest {
    /**
     * The rule creates no activity of its own; ActivityScenario launches MainActivity, and the
     * rule finds that activity's Compose nodes.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * VpnHost.setUp clears the recorded lists, including disallowed, so a previous test's packages
     * can't reach the final assertion.
     */
    @Before
    fun setUp() = VpnHost.setUp()

    /**
     * lateinit, so tearDown needs the test to have launched the scenario before any failure.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun tearDown() {
        // The activity closes first, and then the service controller that VpnHost.setUp built is
        // destroyed.
        scenario.close()
        VpnHost.service.destroy()
    }

    /**
     * onNodeWithText needs exactly one match; the scroll brings a list row on screen before the
     * tap.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun savedUidGroupIsExcludedAtNextConnect() {
        // Two packages share uid 10123 and so form one uid group; tapping either row selects both.
        VpnHost.installApp("ru.sberbankmobile", "СберБанк Онлайн", 10123)
        VpnHost.installApp("ru.sberbank.spasibo", "Спасибо", 10123)
        // A separate uid, 10200, keeps this app out of the group that gets saved.
        VpnHost.installApp("org.example.notes", "Заметки", 10200)
        ProfileVault.get(VpnHost.app).save(TestHost.wsKey())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.awaitText("Отключено")
        rule.onNodeWithText("Настройки").performClick()
        click("Настроить исключения")
        rule.awaitText("Заметки")
        // The exact-text match finds no node reading the app's own package name, so it isn't
        // offered for exclusion.
        assertTrue(rule.onAllNodesWithText("ru.elrelin.app").fetchSemanticsNodes().isEmpty())

        // The search field is the only node with a set-text action on this screen.
        rule.onNode(hasSetTextAction()).performTextInput("сбер")
        rule.waitForIdle()
        assertTrue(rule.onAllNodesWithText("Заметки").fetchSemanticsNodes().isEmpty())
        click("СберБанк Онлайн")
        // Waits for a node reading exactly "2": the two packages of uid 10123, picked by one tap.
        rule.awaitText("2")
        click("Сохранить исключения")
        rule.awaitText("Исключения сохранены.")
        rule.onNodeWithText("Понятно").performClick()

        // Clearing the search brings «Заметки» back, so it can be tapped as a change that isn't
        // saved.
        rule.onNode(hasSetTextAction()).performTextClearance()
        click("Заметки")
        rule.awaitText("Есть несохранённые изменения.")
        click("Назад")
        // hasAnyAncestor(isDialog()) picks the dialog's «Выйти» when the same text could appear
        // elsewhere.
        rule.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
        rule.awaitText("Настроить исключения")

        rule.onNodeWithText("Главная").performClick()
        rule.connect()
        // toSet ignores order and duplicates; «Заметки», selected but never saved, must be absent.
        assertEquals(setOf("ru.sberbankmobile", "ru.sberbank.spasibo"), VpnHost.disallowed.toSet())
    }
}
