/*
 * Shows a VPN network check panel: while the VPN is up on Android 11 or newer, the user confirms a
 * dialog, a coroutine runs VpnNetworkProbe, and the resulting report is rendered as route, exit IP
 * and DNS lines. The engine status stream decides both whether the check can start and whether an
 * existing report is still current. Dialog visibility, the busy flag, the last report and the
 * failure flag are local Compose state shared between the confirm callback and the rendering below
 * it. IpResultLine turns each per-family probe result into one labelled text line.
 */
package ru.elrelin.app

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import ru.elrelin.app.vpn.diagnostics.IpProbeResult
import ru.elrelin.app.vpn.diagnostics.NetworkCheckStatus
import ru.elrelin.app.vpn.diagnostics.ProbeFailure
import ru.elrelin.app.vpn.diagnostics.VpnNetworkProbe
import ru.elrelin.app.vpn.diagnostics.VpnNetworkReport
import ru.elrelin.app.vpn.engine.AndroidVpnEngine
import ru.elrelin.app.vpn.engine.VpnPhase

@Composable
fun VpnNetworkDiagnostics() {
    val context = LocalContext.current
    // remember keeps the same engine across recompositions, and collectAsState makes the panel
    // recompose whenever the engine publishes a new status.
    val engine = remember { AndroidVpnEngine.get(context) }
    val status by engine.status.collectAsState()
    val scope = rememberCoroutineScope()
    var showDialog by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var report by remember { mutableStateOf<VpnNetworkReport?>(null) }
    var failed by remember { mutableStateOf(false) }
    // A tunnel that has started but is not yet verified already counts as connected, so the check
    // is offered in both phases.
    val connected = status.phase == VpnPhase.TUNNEL_STARTED_UNVERIFIED || status.phase == VpnPhase.CONNECTED
    if (showDialog) AlertDialog(
        onDismissRequest = { showDialog = false },
        confirmButton = {
            TextButton(onClick = {
                showDialog = false
                busy = true
                failed = false
                report = null
                scope.launch {
                    try {
                        report = VpnNetworkProbe.run(context)
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown before the general catch so that leaving the
                        // screen ends the coroutine instead of being shown as a failed check.
                        throw error
                    } catch (error: Exception) {
                        failed = true
                    } finally {
                        // Runs on success, error and cancellation alike, so the button is always
                        // re-enabled once the probe ends.
                        busy = false
                    }
                }
            }, content = ComposableSingletonsVpnNetworkDiagnostics.checkLabel)
        },
        dismissButton = { TextButton(onClick = { showDialog = false }, content = ComposableSingletonsVpnNetworkDiagnostics.cancelLabel) },
        title = ComposableSingletonsVpnNetworkDiagnostics.consentTitle,
        text = ComposableSingletonsVpnNetworkDiagnostics.consentText
    )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("IP и маршруты VPN", style = MaterialTheme.typography.titleMedium)
        Text("Проверяет внешний адрес HTTPS-запроса и наличие маршрутов. Не является полным тестом утечек.", style = MaterialTheme.typography.bodySmall)
        // All three conditions must hold; for example, a connected device below API 30 still gets
        // a disabled button.
        val canCheck = !busy && connected && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        OutlinedButton(onClick = { showDialog = true }, modifier = Modifier.fillMaxWidth(), enabled = canCheck) {
            if (busy) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            else Text("Проверить IP через VPN")
        }
        // The platform message takes precedence, so on old Android the hint about connecting the
        // VPN is never shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Text("Эта проверка требует Android 11+: на старых версиях нельзя надёжно проверить владельца VPN-сети.", style = MaterialTheme.typography.bodySmall)
        } else if (!connected) {
            Text("Для проверки сначала подключите VPN.", style = MaterialTheme.typography.bodySmall)
        }
        if (failed) Text("Проверку выполнить не удалось. Данные подключения не раскрыты.", color = MaterialTheme.colorScheme.error)
        // The when branches are tried in order: the three status outcomes that carry no data come
        // first, and only a remaining report can reach the session comparison below.
        report?.let { result ->
            when {
                result.status == NetworkCheckStatus.UNSUPPORTED_PLATFORM ->
                    Text("Проверка недоступна на этой версии Android. Запросы не выполнялись.")
                result.status == NetworkCheckStatus.VPN_REQUIRED ->
                    Text("Текущая VPN-сеть приложения не найдена. Запросы не выполнялись.")
                result.status == NetworkCheckStatus.NETWORK_CHANGED ->
                    Text("Во время проверки сеть или сессия изменилась. Повторите проверку.")
                // Details are shown only while the session the report was taken in is still active
                connected && status.connectedAtElapsedMillis == result.sessionStartedAt -> {
                    // Comparing with true means a null route flag shows the same "not found" text
                    // as false.
                    Text("Маршрут IPv4: " + if (result.ipv4Route == true) "есть" else "не найден")
                    Text("Маршрут IPv6: " + if (result.ipv6Route == true) "есть" else "не найден")
                    IpResultLine("IPv4 выхода", result.ipv4)
                    IpResultLine("IPv6 выхода", result.ipv6)
                    Text("DNS для TUN: " + (if (result.dnsConfigured == true) "настроен" else "не найден") + ". Фактический путь DNS-запросов не проверен.", style = MaterialTheme.typography.bodySmall)
                }
                else -> Text("Результат устарел: состояние VPN изменилось. Выполните новую проверку.")
            }
        }
        Text("Проверка IP не проверяет DNS других приложений. Ошибка IPv6 сама по себе не означает утечку.", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Maps a nullable probe result to display text. A success shows the address, each failure reason
 * has its own wording, and null means the probe produced nothing for that address family.
 */
@Composable private fun IpResultLine(label: String, result: IpProbeResult?) {
    val value = when (result) {
        is IpProbeResult.Success -> result.ip.address
        is IpProbeResult.Failure -> when (result.reason) {
            ProbeFailure.NO_ROUTE -> "маршрут отсутствует, запрос не выполнялся"
            ProbeFailure.TIMEOUT -> "время ожидания истекло"
            ProbeFailure.TLS_FAILED -> "ошибка проверки TLS"
            ProbeFailure.HTTP_FAILED -> "сервис не вернул успешный ответ"
            ProbeFailure.INVALID_RESPONSE -> "некорректный ответ сервиса"
            ProbeFailure.NETWORK_FAILED -> "запрос через VPN не удался"
        }
        null -> "нет результата"
    }
    // The label comes first, so the IPv4 and IPv6 lines read as matching pairs.
    Text("$label: $value", style = MaterialTheme.typography.bodyMedium)
}
