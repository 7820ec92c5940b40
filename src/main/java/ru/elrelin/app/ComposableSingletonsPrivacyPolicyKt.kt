/*
 * Renders a fixed, Russian-language privacy policy as a single composable lambda with no
 * parameters, state or side effects. A vertical Column stacks a heading, a revision line and nine
 * titled sections. The order of the calls inside the Column is the order a reader sees on screen.
 * All text is hardcoded as string literals, so nothing here is read from resources or from the
 * rest of the app at runtime.
 */
package ru.elrelin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Because the lambda is a val on an object, it is created once, when the object is first accessed,
 * and every later access returns that same instance. The Column has eleven children, and
 * spacedBy(16.dp) puts space only between neighbours, not before the first or after the last
 * child. That gives ten gaps of 16 dp, or 160 dp of spacing in total, and each added section adds
 * one more gap.
 */
internal object ComposableSingletonsPrivacyPolicyKt {
  // Content of the privacy policy screen: heading, revision line and the policy sections.
  internal val content: @Composable () -> Unit = {
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
      // The semantics heading() marker lets accessibility services treat this title as a heading,
      // so screen-reader users can jump to it. Only this Text gets the marker; the revision line
      // below does not.
      Text(
        "Политика конфиденциальности",
        modifier = Modifier.semantics { heading() },
        style = MaterialTheme.typography.headlineMedium
      )
      // The revision line is a single literal holding both the app name and the revision wording.
      // Whenever any section's text changes, this line has to be edited by hand to match.
      Text("VPN-DESHI • Редакция от 16 ноября 2026 года", style = MaterialTheme.typography.bodyMedium)
      // Each PolicySection call passes two positional strings, the section title first and the
      // body second. Swapping them would show the body where the title belongs.
      PolicySection("О приложении и разработчике", "VPN-DESHI — Android-клиент для подключения к выбранному вами VPN-серверу по VLESS. Разработчик: Иванов Пётр Сергеевич. Вопросы о конфиденциальности: privacy@developer.example. Эта политика описывает работу приложения, а не правила операторов серверов и сторонних сервисов. Текст встроен в приложение и доступен без интернета.")
      // This body describes how profiles are stored and encrypted. It is plain text and nothing
      // checks it against the storage code, so it has to be kept in step with that code by hand.
      PolicySection("Локальные профили", "Приложение обрабатывает введённые вами VLESS-ключи, адреса и параметры серверов, названия профилей, выбранный профиль и URL HTTPS-подписки. Ключи и URL могут содержать секреты доступа. Каталог хранится на устройстве в зашифрованном виде (AES-GCM), ключ шифрования — в Android Keystore. Хранилище находится в каталоге без резервного копирования; резервное копирование приложения отключено. Для подключения данные расшифровываются и передаются VPN-ядру на устройстве. Это не означает абсолютной защиты устройства или данных.")
      PolicySection("Импорт HTTPS-подписки", "При импорте или обновлении по вашему действию приложение обращается к указанному вами HTTPS-адресу. Поставщик подписки получает запрос, включая путь и параметры URL (в них может быть токен), и видит IP-адрес источника соединения. Для имени узла используется системное разрешение DNS. Перенаправления отключены; приложение не использует для этого запроса постоянный кэш или cookies. Полученные профили и URL сохраняются в локальном зашифрованном каталоге. Используйте только доверенные источники.")
      // The tunnel and server-address DNS settings appear here as fixed text. If those settings
      // change elsewhere, this literal must be changed with them.
      PolicySection("VPN-трафик и DNS", "После вашего подключения Android VpnService и ядро Xray обрабатывают трафик IPv4 и IPv6 и направляют его через выбранный сервер. Оператор сервера обрабатывает подключение, IP-адрес источника, учётные данные доступа и проходящий трафик; видимость содержимого зависит также от шифрования самих сайтов и приложений, например HTTPS. DNS для туннеля настроен на 1.1.1.1 (Cloudflare) через VPN. Для определения адреса самого VPN-сервера используется прямой DNS 1.1.1.1:53 вне туннеля: имя сервера может быть доступно DNS-провайдеру и участникам сети. При остановке VPN приложение не блокирует интернет вне туннеля.")
      PolicySection("Добровольная проверка IP", "В разделе «Поддержка» проверка IP запускается только после отдельного подтверждения. Она обращается по HTTPS к api.ipify.org и api6.ipify.org через текущую VPN-сеть, если для соответствующего семейства есть маршрут. При потере VPN запросы не переключаются на обычную сеть. Сервис ipify видит IP выхода VPN и технические данные HTTPS-запроса; VLESS-ключи и токены подписки в эти запросы не включаются. Полученные IP-адреса показываются на экране в текущем состоянии интерфейса, но не записываются приложением в постоянный отчёт или логи. Это не полный тест утечек или фактического пути DNS.")
      // The ping interval and the way latency is measured are written here as prose. This text
      // does not drive the scheduling; it only describes it to the reader.
      PolicySection("Пинг серверов", "Пока открыт главный экран приложения, примерно раз в минуту выполняются отдельные контрольные подключения через сохранённые VLESS-профили. Учётные данные каждого профиля передаются только соответствующему настроенному VPN-серверу. Через этот маршрут отправляется HTTPS-запрос к www.gstatic.com/generate_204 (Google); Google видит IP выхода и технические данные запроса, но не получает VLESS-ключи или токены подписки. Для исходящего подключения к VPN-серверу используется физическая сеть и тот же защищённый механизм определения адреса сервера. Проверка работает в отдельном процессе без TUN и не переключает текущий VPN или пользовательский трафик. Показанное время — время до получения статуса ответа на контрольный HTTPS-запрос после установки защищённого соединения; установка соединения в него не входит. Это не ICMP-пинг и не гарантия работы всех сайтов. Результаты находятся в памяти интерфейса. При уходе с главного экрана или сворачивании приложения замеры прекращаются.")
      // This section states what the app sends, logs and resets. Any change to logging or to how
      // counters are read should be mirrored in this text.
      PolicySection("Статистика и диагностика", "Скорость и объём трафика рассчитываются по счётчикам Xray через защищённый паролем локальный интерфейс 127.0.0.1 (loopback), а не через внешний сервис аналитики. Счётчики сбрасываются при новом подключении. В приложении нет встроенной отправки аналитики использования, отчётов о сбоях или диагностических отчётов разработчику. Логи доступа и ошибок Xray отключены конфигурацией; служебные коды состояния чтения счётчиков могут попадать в системный журнал Android без ключей, адресов и значений счётчиков. Это не утверждение об отсутствии журналов у Android, VPN-сервера или сторонних сервисов.")
      PolicySection("Telegram, почта и сторонние сервисы", "Кнопки Telegram и электронной почты открывают внешнее приложение или браузер. Если вы отправляете сообщение, его содержание и доступные сервису данные обрабатываются Telegram, почтовыми провайдерами и получателем. Не отправляйте ключи, пароли и конфигурации. Обработка на VPN-сервере, у поставщика подписки, Cloudflare, Google (gstatic), ipify, Telegram и почтовых сервисов регулируется их собственными условиями и политиками. Эта политика не устанавливает сроки хранения на их стороне и не обещает отсутствие серверных журналов.")
      // This is the last child of the Column, so no spacing follows it. It names the settings
      // command that deletes local data, so renaming that command means updating this text too.
      PolicySection("Удаление и ваш выбор", "Можно не импортировать подписку, не запускать проверку IP и не открывать внешние контакты. VPN можно отключить в приложении. Сохранённый каталог хранится локально до его изменения или удаления. После отключения VPN в разделе «Настройки» доступна команда «Удалить все локальные профили»: она удаляет локальный каталог и его ключ шифрования. Это не отзывает действующие учётные данные на сервере и не удаляет данные у сторонних сервисов. Для отзыва доступа, удаления серверных данных и уточнения сроков их хранения обращайтесь к соответствующему оператору; по вопросам работы приложения — на privacy@developer.example.")
    }
  }
}
