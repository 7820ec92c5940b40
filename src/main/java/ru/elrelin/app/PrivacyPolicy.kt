/*
 * Renders the privacy policy as fixed Russian text in one selectable column. It has an untitled
 * opening paragraph, five titled sections built by a shared helper, and a closing label. No state
 * is read or changed, and the column does not scroll by itself, so long text relies on its parent
 * to scroll.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Takes no parameters, so every string here is hard-coded rather than loaded from resources.
 */
@Composable
fun PrivacyPolicyContent() {
    // Wrapping the whole column lets users select and copy any policy text, even across sections.
    SelectionContainer {
        // The spacing applies between every direct child, and each PolicySection adds two
        // children, so a title and its body are also 16 dp apart.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The opening paragraph has no heading, so screen readers reach it before the first
            // marked section title.
            Text(
                "VPN-Деши хранит профиль подключения только на этом Android-устройстве. " +
                    "Приложение не создаёт резервную копию профиля и не передаёт конфигурацию владельцу приложения или обслуживающим сервисам. " +
                    "Профиль сохраняется в Android Keystore; импортированные данные после фиксации импорта остаются, пока пользователь не удалит их.",
            )
            // Arguments are title then body; the bodies are joined with plus only to keep source
            // lines short.
            PolicySection(
                "Поток данных",
                "URI, шифрование и хранение происходят локально. Прямые публичные DNS-проверки доступны без включения VPN; " +
                    "при активном туннеле локальный DNS VPN отправляет DNS-запросы на локальный порт активно настроенного Xray, а Xray выполняет разрешение имён удалённой стороны по своей конфигурации.",
            )
            PolicySection(
                "Проверка прямых DNS-серверов",
                "Кнопка «Проверить отклик прямых DNS‑серверов» пытается открыть TCP-соединения на 203.0.113.1:80/443 и " +
                    "203.0.113.2:80/443 с обычного, резолвленного системой сетевого маршрута приложения, не через активный VPN или Xray. " +
                    "Прибор может инициировать такие прямые подключения от этого приложения даже до импорта профиля. Контрольные подключения по HTTPS могут выполнять TLS-рукопожатие; приложение не включает IP-идентификаторы в пользовательский проверочный вывод.",
            )
            PolicySection(
                "Диагностика",
                "У отчётов и журнального screen capture нет сетевого экспорта владельцу приложения или third-party processor. " +
                    "Журнал содержит только локальные диагностические сообщения приложения в рамках текущей сессии, без полного профиля, UUID/паролей/секретов REALITY и без VPN-трафика, payload или посещённых адресов. Android может хранить Activity exit reason и другую app-private диагностику; пользователь может удалить кабинет, очистив данные приложения. Используем только Android FileProvider — не COPY_LOG/READ_LOGS/DUMP и не root-команду `logcat`.",
            )
            PolicySection(
                "Права Android",
                "INTERNET нужен Android VPN и Xray, NETWORK_STATE — проверке состояния сети, VPN-framework нужен системному VpnService. Корневой доступ, экспорт логов и сетевые разрешения для входящей связи не используются.",
            )
            PolicySection(
                "Права и удаление",
                "Импортируя VLESS URI, пользователь подтверждает право использовать связанные данные сервиса. Кабинет пересчитывает и сохраняет статус IAB TCF v2.2 в Android Keystore; реклама не запускается до подтверждённого цифрового согласия и поддерживаемой версии протокола согласия. Цифровое согласие на рекламу не связано с импортом профиля и попытками доступа к OpenVPN или TrustTunnel. Чтобы удалить локальный профиль, остановите VPN и нажмите кнопку удаления профиля — результат показывается в приложении через notice. Удалите приложение в настройках, чтобы удалить его полное пространство хранения; отдельные успешные публичные DNS-запросы вне приложения затем принадлежат вашему провайдеру DNS или локальной сети.",
            )
            // labelLarge sets the closing line apart from the section body text.
            Text("Дата вступления в силу: 30 апреля 2026 г.", style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * Emits title and body as two sibling Text nodes with no container of its own, so the calling
 * Column sets their layout.
 */
@Composable
internal fun PolicySection(title: String, body: String) {
    // Marking the title as a heading lets accessibility services jump between sections.
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.semantics { heading() })
    Text(body, style = MaterialTheme.typography.bodyLarge)
}
