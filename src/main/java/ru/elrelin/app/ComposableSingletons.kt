/*
 * Holds fixed composable lambdas: the app's root content and the Russian labels used for buttons
 * and dialogs. themedAppContent is the root: it wraps appContent, which draws DeshiApp, in
 * MaterialTheme with AppColors. The label vals with a RowScope receiver are meant for slots that
 * lay out a row. The vals without a receiver fit plain slots such as dialog titles or bodies. Each
 * val is built once, when the object is first used, so every caller reuses the same lambda
 * instance.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free composable content used by the app's screens, buttons and dialogs.
internal object ComposableSingletons {
    /**
     * Draws DeshiApp with no theme of its own; it gets its colors only when it is run through
     * themedAppContent.
     */
    val appContent: @Composable () -> Unit = @Composable {
        DeshiApp()
    }

    /**
     * appContent is called inside MaterialTheme so everything DeshiApp draws takes its colors from
     * AppColors.
     */
    val themedAppContent: @Composable () -> Unit = @Composable {
        MaterialTheme(colorScheme = AppColors) {
            ComposableSingletons.appContent()
        }
    }

    /**
     * The icon has a null contentDescription, so accessibility services read only the text "Назад"
     * ("Back"). The 8.dp spacer sets the gap between the icon and the text.
     */
    val backLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Назад")
    }

    val openAppLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Открыть приложение")
    }

    val introBotLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Открыть Telegram-бота")
    }

    val haveKeyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("У меня есть ключ")
    }

    /**
     * This has the same text as introBotLabel and settingsBotLabel but is a separate val, so
     * editing one label leaves the others unchanged.
     */
    val homeBotLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Открыть Telegram-бота")
    }

    val activateSubscriptionLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Активировать подписку")
    }

    val manageProfilesLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Управление профилями и подпиской")
    }

    val settingsBotLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Открыть Telegram-бота")
    }

    val bypassSettingsLabel: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Настроить исключения")
    }

    val deleteAllProfilesLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Удалить все локальные профили")
    }

    val aboutLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("О приложении")
    }

    val settingsPolicyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Политика конфиденциальности")
    }

    val supportPolicyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Политика конфиденциальности")
    }

    val writeDeveloperLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Написать разработчику")
    }

    val aboutDeveloperLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("О приложении и разработчике")
    }

    val mainBotLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Основной Telegram-бот")
    }

    val deleteLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Удалить")
    }

    val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Отмена")
    }

    /**
     * Has no RowScope receiver, so it fits a plain () -> Unit slot rather than a row.
     */
    val deleteAllProfilesTitle: @Composable () -> Unit = @Composable {
        Text("Удалить все локальные профили?")
    }

    /**
     * Says that only the keys and the encryption key saved on this device are removed, and the
     * server configuration stays as it is.
     */
    val deleteAllProfilesText: @Composable () -> Unit = @Composable {
        Text("Все сохранённые на этом устройстве ключи и ключ шифрования будут удалены. Серверная конфигурация не изменится. Для повторного импорта потребуются исходные ключи.")
    }

    val noticeOkLabel: @Composable RowScope.() -> Unit = @Composable {
        Text("Понятно")
    }

    val noticeTitle: @Composable () -> Unit = @Composable {
        Text("VPN DESHI")
    }
}
