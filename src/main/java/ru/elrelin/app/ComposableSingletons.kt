/*
 * Holds fixed composable lambdas: the app's root content and the Russian labels used for buttons
 * and dialogs. lambda_2 is the root: it wraps lambda_1, which draws DeshiApp, in MaterialTheme
 * with AppColors. The label vals with a RowScope receiver are meant for slots that lay out a row.
 * The vals without a receiver fit plain slots such as dialog titles or bodies. Each val is built
 * once, when the object is first used, so every caller reuses the same lambda instance.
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
     * lambda_2.
     */
    val lambda_1: @Composable () -> Unit = @Composable {
        DeshiApp()
    }

    /**
     * lambda_1 is called inside MaterialTheme so everything DeshiApp draws takes its colors from
     * AppColors.
     */
    val lambda_2: @Composable () -> Unit = @Composable {
        MaterialTheme(colorScheme = AppColors) {
            ComposableSingletons.lambda_1()
        }
    }

    /**
     * The icon has a null contentDescription, so accessibility services read only the text "Назад"
     * ("Back"). The 8.dp spacer sets the gap between the icon and the text.
     */
    val lambda_3: @Composable (RowScope.() -> Unit) = @Composable {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Назад")
    }

    val lambda_4: @Composable RowScope.() -> Unit = @Composable {
        Text("Открыть приложение")
    }

    val lambda_5: @Composable RowScope.() -> Unit = @Composable {
        Text("Открыть Telegram-бота")
    }

    val lambda_6: @Composable RowScope.() -> Unit = @Composable {
        Text("У меня есть ключ")
    }

    /**
     * This has the same text as lambda_5 and lambda_10 but is a separate val, so editing one label
     * leaves the others unchanged.
     */
    val lambda_7: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Открыть Telegram-бота")
    }

    val lambda_8: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Активировать подписку")
    }

    val lambda_9: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Управление профилями и подпиской")
    }

    val lambda_10: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Открыть Telegram-бота")
    }

    val lambda_11: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Настроить исключения")
    }

    val lambda_12: @Composable RowScope.() -> Unit = @Composable {
        Text("Удалить все локальные профили")
    }

    val lambda_13: @Composable RowScope.() -> Unit = @Composable {
        Text("О приложении")
    }

    val lambda_14: @Composable RowScope.() -> Unit = @Composable {
        Text("Политика конфиденциальности")
    }

    val lambda_15: @Composable RowScope.() -> Unit = @Composable {
        Text("Политика конфиденциальности")
    }

    val lambda_16: @Composable RowScope.() -> Unit = @Composable {
        Text("Написать разработчику")
    }

    val lambda_17: @Composable RowScope.() -> Unit = @Composable {
        Text("О приложении и разработчике")
    }

    val lambda_18: @Composable RowScope.() -> Unit = @Composable {
        Text("Основной Telegram-бот")
    }

    val lambda_19: @Composable RowScope.() -> Unit = @Composable {
        Text("Удалить")
    }

    val lambda_20: @Composable RowScope.() -> Unit = @Composable {
        Text("Отмена")
    }

    /**
     * Has no RowScope receiver, so it fits a plain () -> Unit slot rather than a row.
     */
    val lambda_21: @Composable () -> Unit = @Composable {
        Text("Удалить все локальные профили?")
    }

    /**
     * Says that only the keys and the encryption key saved on this device are removed, and the
     * server configuration stays as it is.
     */
    val lambda_22: @Composable () -> Unit = @Composable {
        Text("Все сохранённые на этом устройстве ключи и ключ шифрования будут удалены. Серверная конфигурация не изменится. Для повторного импорта потребуются исходные ключи.")
    }

    val lambda_23: @Composable RowScope.() -> Unit = @Composable {
        Text("Понятно")
    }

    val lambda_24: @Composable () -> Unit = @Composable {
        Text("VPN DESHI")
    }
}
