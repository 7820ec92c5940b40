/*
 * Holds fixed pieces of UI for the app bypass settings screen as composable lambda values, each
 * stored once in an object property so every use shares one instance instead of building a new
 * lambda. Lambdas with a RowScope receiver can only be called where a Row scope is supplied, such
 * as button content, even though none of them uses the scope. Colors and typography are read from
 * MaterialTheme each time a lambda is composed, so they follow whichever theme surrounds the call.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static composable content shared by the app bypass settings screen.
object ComposableSingletonsAppBypassSettingsKt {
    /**
     * Label meaning "Back to settings", for a RowScope slot.
     */
    internal val backToSettingsLabel: @Composable RowScope.() -> Unit = { Text("Назад к настройкам") }

    /**
     * Header card: an app-grid icon, a titleMedium heading and two muted paragraphs, spaced 10dp
     * apart inside 20dp padding. The paragraphs say selected apps go direct while the rest stay on
     * VPN, and that the list stays on the device and applies at the next connection.
     */
    internal val headerCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // A null contentDescription marks the icon as decorative, so screen readers skip it
            // and rely on the heading below.
            Icon(
                Icons.Outlined.Apps,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                text = "Выберите приложения для обычной сети",
                style = MaterialTheme.typography.titleMedium
            )
            // bodyMedium here against bodySmall in the next note gives two levels of emphasis
            // under the heading.
            Text(
                text = "Выбранные приложения будут подключаться напрямую, без защиты VPN. Остальные продолжат работать через VPN.",
                color = BypassMuted,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                text = "Список хранится только на устройстве и применяется при следующем подключении. При смене сервера настройки сохраняются.",
                color = BypassMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Button label asking the user to turn off the VPN before configuring.
     */
    internal val disconnectToConfigureLabel: @Composable RowScope.() -> Unit = { Text(text = "Отключить VPN для настройки") }

    /**
     * Load-failure message drawn in onErrorContainer, which is only legible on an errorContainer
     * background supplied by the caller; it stresses that keys and profiles are untouched.
     */
    internal val loadFailureText: @Composable () -> Unit = {
        Text(
            text = "Не удалось прочитать исключения. Ключи и профили не затронуты. Можно сбросить только список приложений вне VPN.",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onErrorContainer
        )
    }

    /**
     * Placeholder shown while the app list loads; the ellipsis is a single character.
     */
    internal val loadingText: @Composable () -> Unit = {
        Text(
            text = "Загрузка приложений…",
            modifier = Modifier.padding(18.dp),
            color = BypassMuted,
        )
    }

    /**
     * Search field label, hint example and leading search icon follow.
     */
    internal val searchLabel: @Composable () -> Unit = { Text(text = "Поиск приложений") }

    internal val searchPlaceholder: @Composable () -> Unit = { Text(text = "Например, ВК, Сбер или Яндекс") }

    internal val searchIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Search, contentDescription = null) }

    /**
     * Empty-result text telling the user which kinds of apps appear in the list.
     */
    internal val emptyText: @Composable () -> Unit = {
        Text(
            text = "Приложения не найдены. Здесь отображаются приложения со значком запуска и доступом в интернет.",
            modifier = Modifier.padding(18.dp),
            color = BypassMuted,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Button label for resetting the exclusion list.
     */
    internal val resetLabel: @Composable RowScope.() -> Unit = { Text(text = "Сбросить список исключений") }

    /**
     * Warning card with a primary-colored titleSmall heading over two muted notes about browsers,
     * banking apps and apps sharing an Android identifier.
     */
    internal val warningCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Важно знать",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall
            )
            Text(
                text = "Исключение браузера направит напрямую весь его трафик, а не только российские сайты.",
                color = BypassMuted,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                text = "Некоторые банковские приложения могут ограничивать сам факт активного VPN — исключение не гарантирует обход таких ограничений. Приложения с общим системным идентификатором Android могут иметь общие правила маршрутизации.",
                color = BypassMuted,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Exit-without-saving dialog pieces: leave and stay buttons, title, then body.
     */
    internal val leaveLabel: @Composable RowScope.() -> Unit = { Text(text = "Выйти") }

    internal val stayLabel: @Composable RowScope.() -> Unit = { Text(text = "Остаться") }

    internal val leaveDialogTitle: @Composable () -> Unit = { Text(text = "Выйти без сохранения?") }

    /**
     * Body assures that previously saved rules stay unchanged.
     */
    internal val leaveDialogText: @Composable () -> Unit = { Text(text = "Изменения списка не будут применены. Ранее сохранённые правила останутся прежними.") }

    /**
     * Reset confirmation dialog pieces: confirm and cancel buttons, title, then body.
     */
    internal val resetConfirmLabel: @Composable RowScope.() -> Unit = { Text(text = "Сбросить") }

    internal val resetCancelLabel: @Composable RowScope.() -> Unit = { Text(text = "Отмена") }

    internal val resetDialogTitle: @Composable () -> Unit = { Text(text = "Сбросить исключения?") }

    /**
     * Body says all apps return to the VPN at the next connection, with keys and profiles kept.
     */
    internal val resetDialogText: @Composable () -> Unit = { Text(text = "Все приложения снова пойдут через VPN при следующем подключении. VPN-ключи и профили останутся сохранены.") }
}
